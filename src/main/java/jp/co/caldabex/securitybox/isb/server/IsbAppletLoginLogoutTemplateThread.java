/*
 * Listens on one TCP port and runs a shared handshake on every applet connection before passing
 * the socket to a subclass through execution. For each connection it reads a length-prefixed
 * message of at most 1024 bytes and looks up the sender's IP in IsbSocketMgr. It decrypts the
 * message with that user's key line and requires the result to equal the stored session ID and the
 * socket IP to equal the stored user IP. It then replies with an encrypted, length-prefixed "OK"
 * and calls execution on the same thread. Any failure closes that socket, and the loop continues
 * until IsbThreadInterrupt reports an interruption, after which the listening socket is closed.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public abstract class IsbAppletLoginLogoutTemplateThread extends Thread {

    /**
     * Protected so subclasses log under the thread name given to the constructor.
     */
    protected Logger logger;
    private boolean LOGGER_DEBUG;
    private int port = 0;
    private ServerSocket s_sock;
    private IsbSocketMgr sockMgr;

    /* ソケットタイムアウト時間（ミリ秒）（0の時は無限） */
    private int iTimeOutMilli = -1;

    /* 受信データの最大サイズ（IsbAppletAuthServerTcp の受信バッファと同じ） */
    private static final int MAX_READ_LEN = 1024;

    /**
     * Binds the listening socket. On failure it logs the error and calls
     * IsbThreadInterrupt.interrupt(), whose state the run loop checks through isInterrupted(); the
     * exception is not rethrown.
     */
    public IsbAppletLoginLogoutTemplateThread(int port, String threadName) throws Exception {
        
        this.port = port;
        logger = Logger.getLogger(threadName);
        LOGGER_DEBUG = logger.isDebugEnabled();
        try {
            iTimeOutMilli = IsbConfig.getServletTimeOut();
            sockMgr = IsbSocketMgr.getInstance();
            s_sock = new ServerSocket(port);
            // A timeout of 0 makes accept block with no limit, so the loop condition is tested
            // again only after a connection arrives or accept fails.
            s_sock.setSoTimeout(0);
            
        } catch (Exception e) {
            logger.fatal("Exception on creating thread." + e.getMessage());
            e.printStackTrace();
            try {
                IsbThreadInterrupt.interrupt();
                
            } catch (SecurityException se) {
                
                se.printStackTrace();
            }
        }
        // The thread name is set after the try, so it is applied even when binding failed.
        setName(threadName);
    }

    @Override
    public void run() {

        if (LOGGER_DEBUG) {
            logger.debug("Waiting on port :" + port);
        }

        // 暗号/復号クラス
        IsbCrypt isbCrypt = new IsbCrypt();
        // Kept outside the try so each catch block can close the current connection.
        Socket sock = null;
        while (!IsbThreadInterrupt.isInterrupted()) {
            try {
                boolean bAcceptOK = false;
                sock = s_sock.accept();
                // When the read timeout expires, readInt or read throws SocketTimeoutException, an
                // IOException, which closes the socket in the catch below.
                sock.setSoTimeout(iTimeOutMilli);
                if (LOGGER_DEBUG)
                {
                    logger.debug("Received::address= " + sock.getInetAddress() + ":port=" + sock.getPort());
                }
                /* データ読み込みの準備 */
                DataInputStream dis = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                // The peer's numeric IP is the key used to look up the user in the socket manager.
                String sClientIp = sock.getInetAddress().getHostAddress();
                String sRsvData = null;

                while (dis.available() < 0) {
                    Thread.sleep(1);
                }
                // データサイズを取得してバイト型配列を準備
                int iReadLen = dis.readInt();
                if (iReadLen < 0 || iReadLen > MAX_READ_LEN) {
                    throw new IOException("invalid data length: " + iReadLen);
                }
                byte[] byRecv = new byte[iReadLen];
                if (LOGGER_DEBUG) {
                    IsbDebug.debug("iReadLen:" + iReadLen);
                }
                int iRecvCnt = 0;
                // A single read may return fewer bytes than asked, so reading repeats until the
                // buffer is full; e.g. 100 bytes arriving as 60 and 40 take two passes. A -1 means
                // the peer closed before sending everything.
                while (iRecvCnt < iReadLen) {
                    int iRead = dis.read(byRecv, iRecvCnt, iReadLen - iRecvCnt);
                    if (iRead == -1) {
                        throw new IOException("data read failed");
                    }
                    iRecvCnt += iRead;
                }
                // Decoded with the platform default charset.
                sRsvData = new String(byRecv);

                IsbUserSocketInfo userInfo = null;
                // Null means no user is registered in the socket manager for this IP, so the
                // connection is closed without a reply.
                userInfo = sockMgr.getUserSocketInfo(sClientIp);
                if (userInfo == null) {
                    // ソケットマネージャーに登録されていない場合→切断、エラーメッセージ出力
                    logger.error("not registerd:" + sClientIp);
                    if (LOGGER_DEBUG) {
                        IsbDebug.error("not registerd:" + sClientIp);
                    }
                    // セッションが確立されていないので強制切断
                    sock.close();
                } else {
                    if ((userInfo.getKeyLine() == null) || (userInfo.getKeyLine().equals(""))) {
                        // セッションデータに何らかの不都合があるため、切断、エラーメッセージ出力
                        logger.fatal("invalid register data(fatal error) :" + sClientIp);
                        if (LOGGER_DEBUG) {
                            IsbDebug.fatal("invalid register data(fatal error) :" + sClientIp);
                        }
                        sock.close();
                    } else {
                        // The decrypted text must equal the session ID stored for this IP to pass.
                        String sDecryptStr = isbCrypt.decrypt(userInfo.getKeyLine(), sRsvData);
                        if (LOGGER_DEBUG)
                        {
                            logger.debug("decrypted received data");
                        }
                        if (sDecryptStr.equals(userInfo.getSessionId())) {
                            // OK
                            bAcceptOK = true;
                            // 不正なラインではないかチェックする
                            if (!(sock.getInetAddress().getHostAddress().equals(userInfo.getUsrIp()))) {
                                logger.error("error unauthorized client:ip unmatch(" + sock.getInetAddress().getHostAddress() + ", " + userInfo.getUsrIp() + ")");
                                if (LOGGER_DEBUG) {
                                    IsbDebug.debug("error unauthorized client:ip unmatch(" + sock.getInetAddress().getHostAddress() + ", " + userInfo.getUsrIp() + ")");
                                }
                                bAcceptOK = false;
                                sock.close();
                                continue;
                            }
                            if (bAcceptOK) {
                                // The reply is framed like the request: a four-byte length, then
                                // the encrypted bytes.
                                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                                String sCryptStr = isbCrypt.crypt(userInfo.getKeyLine(), "OK");
                                byte[] bSendLine = sCryptStr.getBytes();
                                // データサイズ、バイト型配列の順に書き込み
                                dos.writeInt(bSendLine.length);
                                dos.write(bSendLine, 0, bSendLine.length);
                                dos.flush();
                                // サブクラスの処理を実行する
                                execution(sClientIp, sock, sockMgr);
                            }
                            Thread.yield();
                        } else {
                            // ログイン認証データが一致しない場合→エラーメッセージ出力
                            logger.error("error unauthorized client:secret unmatch");
                            if (LOGGER_DEBUG) {
                                IsbDebug.error("error unauthorized client:secret unmatch");
                            }
                            bAcceptOK = false;
                            // セッションが確立されていないので強制切断
                            sock.close();
                        }
                    }
                }

            } catch (IOException ioe) {
                logger.error("error on running thread:" + ioe.getMessage());
                IsbDebug.error("error on running thread:" + ioe.getMessage());
                ioe.printStackTrace();
                if (sock != null) {
                    try {
                        sock.close();
                        sock = null;
                    } catch (Exception e) {
                        ;
                    }
                }
            } catch (InterruptedException inte) {
                logger.error("error on running thread:" + inte.getMessage());
                IsbDebug.error("error on running thread:" + inte.getMessage());
                inte.printStackTrace();
                if (sock != null) {
                    try {
                        sock.close();
                        sock = null;
                    } catch (Exception e) {
                        ;
                    }
                }
            } catch (Exception ex) {
                logger.error("error on running thread:" + ex.getMessage());
                IsbDebug.error("error on running thread:" + ex.getMessage());
                ex.printStackTrace();
                if (sock != null) {
                    try {
                        sock.close();
                        sock = null;
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }
        // Reached only after the interrupt check ends the loop.
        if (s_sock != null) {
            try {
                s_sock.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 実行処理
     * @param clientIP クライアントのIP
     * @param sock ソケット
     * @param sockMgr ソケットマネージャーオブジェクト
     */
    protected abstract void execution(String clientIP, Socket sock, IsbSocketMgr sockMgr);
}
