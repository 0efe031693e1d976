/*
 * Login listener: after the shared handshake it keeps the connection open and registers it with
 * IsbSocketMgr under the client IP, logging whether the registration was accepted.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.net.Socket;
import java.net.SocketException;

public class IsbAppletLoginThread extends IsbAppletLoginLogoutTemplateThread {

    public IsbAppletLoginThread(int port) throws Exception {
        super(port, IsbAppletLoginThread.class.getName());
    }

    @Override
    protected void execution(String clientIP, Socket sock, IsbSocketMgr sockMgr) {
        if ((sock != null) && (sockMgr != null)) {
            try {
            	// Clears the read timeout set during the handshake so the held connection is not
            	// broken by idle reads. The buffer sizes are hints of 1500 bytes each way.
            	sock.setSoTimeout(0);
            	sock.setSendBufferSize(1500);
            	sock.setReceiveBufferSize(1500);
                // The result is only logged; the socket is not closed in either case.
                if (sockMgr.addUserSocket(clientIP, sock))
                {
                    logger.info("ISB APPLET LOGIN OK:" + clientIP);
                }
                else
                {
                    logger.info("ISB APPLET LOGIN NG:" + clientIP);
                }
             } catch (SocketException e1) {
                 logger.error("ISB APPLET LOGIN NG SocketException (" + clientIP + ", " + e1.getMessage() + ")");
            } catch (Exception e2) {
            	logger.error("ISB APPLET LOGIN NG Exception (" + clientIP + ", " + e2.getMessage() + ")");
            }
        } else {
            // 何らかの不具合でマネージャーに登録されていない状態
            logger.error("not registerd:" + clientIP);
        }
        
    }

}
