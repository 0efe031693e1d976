/*
 * Logout listener: after the shared handshake it closes the connection at once and removes the
 * client's entry from IsbSocketMgr with the socket-closed log message, logging whether the removal
 * succeeded.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.IOException;
import java.net.Socket;
import java.util.MissingResourceException;

public class IsbAppletLogoutThread extends IsbAppletLoginLogoutTemplateThread {

    public IsbAppletLogoutThread(int port) throws Exception {
        super(port, IsbAppletLogoutThread.class.getName());
    }

    @Override
    protected void execution(String clientIP, Socket sock, IsbSocketMgr sockMgr) {
        if ((sock != null) && (sockMgr != null)) {
            try {
                // The socket is closed before the manager entry is removed; nothing more is sent
                // on it after the handshake's "OK".
                sock.close();
                if (sockMgr.deleteUserSocketInfo(clientIP,
                        IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED)))
                {
                    logger.info("ISB LOGOUT OK :" + clientIP);
                }
                else
                {
                    logger.error("ISB LOGOUT NG :" + clientIP);
                }
            } catch (MissingResourceException e1) {
                logger.error("ISB LOGOUT NG MissingResourceException (" + clientIP + ", " + e1.getMessage() + ")");
            } catch (IOException e2) {
                logger.error("ISB LOGOUT NG IOException (" + clientIP + ", " + e2.getMessage() + ")");
            } catch (Exception e3) {
                logger.error("ISB LOGOUT NG Exception (" + clientIP + ", " + e3.getMessage() + ")");
            }
        } else {
            // 何らかの不具合でマネージャーに登録されていない状態
            logger.error("not registerd:" + clientIP);
        }
        
    }

}
