/*
 * Starts the server process: sets the debug level, picks server or client alive-check mode from
 * IsbConfig, and starts that mode's worker threads in one thread group. main then waits on
 * IsbThreadInterrupt until shutdown is signalled or startup throws. After that it removes each
 * user socket held by IsbSocketMgr, logging the server-down message from IsbLogMsg, and exits the
 * JVM. Both modes share the servlet login, relay-auth pool, file-check, reflect API and applet
 * logout threads.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

public class IsbMain {

    static Logger logger = Logger.getLogger(IsbMain.class.getName());

    public static void main(String[] args) {

        logger.info("**** IsbMain Strat ****");
        IsbDebug.info("**** IsbMain Strat ****");
        int  iDebugLevel = IsbConfig.getDebugLevel();
        IsbDebug.setDebugLevel(iDebugLevel);

        ThreadGroup isbThreadGroup = new ThreadGroup("ISB Thread Group");
        // A daemon ThreadGroup is destroyed automatically once its last thread ends, but it does
        // not make its threads daemon; threads created from main inherit main's non-daemon status,
        // so they keep the JVM alive until System.exit below.
        isbThreadGroup.setDaemon(true);

        // The mode test ignores case: "client" or "CLIENT" selects client mode, and any other
        // value selects server mode.
        try {
            // クライアントからのALIVE_CHEK確認
            if ( "client".equals(IsbConfig.getFromAlivecheck().toLowerCase()) ) {
                startAliveCheckFromClientMode(isbThreadGroup);
                // 終了監視
                while(!IsbThreadInterrupt.isInterrupted()) {
                       // Polls the shutdown flag every 10 seconds, so shutdown is noticed up to 10
                       // seconds after it is signalled; the server-mode loop below works the same
                       // way.
                       Thread.sleep(10000);
                }
            // サーバーからのALIVE_CHECK確認
            } else {
                startAliveCheckFromServerMode(isbThreadGroup);
                // 終了監視
                while(!IsbThreadInterrupt.isInterrupted()) {
                    Thread.sleep(10000);
                }
            }

        } catch(InterruptedException ie) {
            ie.printStackTrace();
            logger.fatal("終了監視のsleepに失敗しました。" + ie.getMessage());
            IsbDebug.fatal("終了監視のsleepに失敗しました。" + ie.getMessage());
        } catch(IOException ioe) {
            // An IOException means a start method failed; threads it already started keep running,
            // and control still falls through to the cleanup below.
            logger.fatal(ioe.getMessage());
            IsbDebug.fatal(ioe.getMessage());
        }

        // Reached after the wait loop ends or after either catch above. Each client IP still held
        // by IsbSocketMgr has its user socket removed with the server-down message, then the JVM
        // exits with status -1; an exception during this skips System.exit and main simply
        // returns.
        try {
            IsbSocketMgr isbSocketMgr = IsbSocketMgr.getInstance();
            Enumeration ipInfo = isbSocketMgr.getIpEnum();
            while (ipInfo.hasMoreElements()) {
                String sClientIp = (String)ipInfo.nextElement();
                isbSocketMgr.deleteUserSocketInfo(sClientIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_USER_LOGOUT_SERVER_DOWN));
            }
            System.exit(-1);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     *
     * サーバーモード時の処理を記述します。
     *
     *
     */
    private static void startAliveCheckFromServerMode(ThreadGroup isbThreadGroup) throws IOException{
        // Starts six threads in order: servlet login, applet login, relay-auth pool, file check,
        // reflect API and applet logout. Each starts as soon as it is built, so a failure partway
        // leaves the earlier ones running.
        logger.info("startAliveCheckFromServerMode");
        IsbDebug.info("startAliveCheckFromServerMode");
        IsbAliveCheckThreadPool aliveCheckThreadPool = null;
        try {
            aliveCheckThreadPool = IsbAliveCheckThreadPool.getInstance();
            // *************************************
            // サーブレットからのログイン情報受信スレッド
            // リソースバンドルファイルからポート番号を取得
            int iServletPort = IsbConfig.getServletPort();
            IsbServletLoginThread servLoginThread = new IsbServletLoginThread(iServletPort);
            Thread th1 = new Thread(isbThreadGroup, servLoginThread);
            th1.start();
            // *************************************
            // アプレットからのログイン情報受信スレッド
            int iAppletPort = IsbConfig.getAppletPort();   // リソースバンドルファイルからポート番号を取得
            IsbAppletLoginThread  appLoginThread = new IsbAppletLoginThread(iAppletPort);
            Thread th2 = new Thread(isbThreadGroup, appLoginThread);
            th2.start();
            // *************************************
            // ISBRからの問い合わせスレッドプール
            // リソースバンドルファイルからポート番号を取得
            int iRelayAuthPort = IsbConfig.getRelayAuthPort();
            int iThreadPoolCnt = IsbConfig.getPoolThreadCount();
            int iAcceptCnt = IsbConfig.getIsbrMaxAccept();
            IsbRelayAuthThreadPool relayThreadPool = new IsbRelayAuthThreadPool(iRelayAuthPort, iThreadPoolCnt, iAcceptCnt);
            Thread th3 = new Thread(isbThreadGroup, relayThreadPool);
            th3.start();
            // *************************************
            // ファイルの更新かチェックするスレッドです。
            String sSubnetFileName = IsbConfig.getServiceSubnetFile();
            String sIpFileName = IsbConfig.getServiceIpFile();
            int iFileCheckInterval = IsbConfig.getFileCheckInterval();
            IsbFileCheckThread fileCheckThread = new IsbFileCheckThread(sSubnetFileName, sIpFileName, iFileCheckInterval);
            Thread th5 = new Thread(isbThreadGroup, fileCheckThread);
            th5.start();
            //***************************************
            // リフレクト用 REST API の為のThread
            int iReflectPort = IsbConfig.getNwApiRestPort();
            IsbReflectApiThread refApiThread = new IsbReflectApiThread(iReflectPort);
            Thread th6 = new Thread(isbThreadGroup, refApiThread);
            th6.start();

            // *************************************
            // アプレットからのログアウト情報受信スレッド
            int iAppletLogoutPort = IsbConfig.getAppletLogoutPort();   // リソースバンドルファイルからポート番号を取得
            IsbAppletLogoutThread  appLogoutThread = new IsbAppletLogoutThread(iAppletLogoutPort);
            Thread th7 = new Thread(isbThreadGroup, appLogoutThread);
            th7.start();

        } catch (MissingResourceException me){
            // Failures become IOException by type, each with its own message: a missing bundle
            // key, then a non-numeric config value, then anything else; the caller handles all
            // three the same way.
            me.printStackTrace();
            throw new IOException("リソースバンドルファイルが見つかりません。" + me.getMessage());
        } catch (NumberFormatException ne) {
            ne.printStackTrace();
            throw new IOException("リソースバンドルファイルの値が数値型ではありません。" + ne.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Exception on Thread Start" + e.getMessage());
        }

    }

    /**
     *
     * クライアントモード時の処理を記述します。
     *
     *
     */
    private static void startAliveCheckFromClientMode(ThreadGroup isbThreadGroup) throws IOException{
        // Starts seven threads in order: user-state check, servlet login, applet auth, relay-auth
        // pool, file check, reflect API and applet logout. Compared with server mode it adds
        // user-state checking and applet auth and has no applet login thread.
        logger.info("startAliveCheckFromClientMode");
        IsbDebug.info("startAliveCheckFromClientMode");

        try {
            // *************************************
            // ユーザーの状態をチェックするスレッドです。
            IsbCheckUserStateThread isbCheckUserStateThread = new IsbCheckUserStateThread();
            Thread th1 = new Thread(isbThreadGroup, isbCheckUserStateThread);
            th1.start();
            // *************************************
            // サーブレットからのユーザーログイン情報受信スレッド
            int iServletPort = IsbConfig.getServletPort();   // リソースバンドルファイルからポート番号を取得
            IsbServletLoginThread servLoginThread = new IsbServletLoginThread(iServletPort);
            Thread th2 = new Thread(isbThreadGroup, servLoginThread);
            th2.start();
            // *************************************
            // アプレットとの認証を行うスレッドです。
            IsbAppletAuthServerTcp isbAppletAuthServer = new IsbAppletAuthServerTcp();
            // Applet auth takes no port argument here, unlike the server-mode applet login thread.
            Thread th3 = new Thread(isbThreadGroup, isbAppletAuthServer);
            th3.start();
            // *************************************
            // ISBR からの認証要求スレッド
            // リソースバンドルファイルからポート番号を取得
            int iRelayAuthPort = IsbConfig.getRelayAuthPort();
            int iThreadPoolCnt = IsbConfig.getPoolThreadCount();
            int iAcceptCnt = IsbConfig.getIsbrMaxAccept();
            IsbRelayAuthThreadPool relayThreadPool = new IsbRelayAuthThreadPool(iRelayAuthPort, iThreadPoolCnt, iAcceptCnt);
            Thread th4 = new Thread(isbThreadGroup, relayThreadPool);
            th4.start();
            // *************************************
            // ファイルの更新かチェックするスレッドです。
            String sSubnetFileName = IsbConfig.getServiceSubnetFile();
            String sIpFileName = IsbConfig.getServiceIpFile();
            int iFileCheckInterval = IsbConfig.getFileCheckInterval();
            IsbFileCheckThread fileCheckThread = new IsbFileCheckThread(sSubnetFileName, sIpFileName, iFileCheckInterval);
            Thread th5 = new Thread(isbThreadGroup, fileCheckThread);
            th5.start();
            //***************************************
            // リフレクト用 REST API の為のThread
            int iReflectPort = IsbConfig.getNwApiRestPort();
            IsbReflectApiThread refApiThread = new IsbReflectApiThread(iReflectPort);
            Thread th6 = new Thread(isbThreadGroup, refApiThread);
            th6.start();

            // *************************************
            // アプレットからのログアウト情報受信スレッド
            int iAppletLogoutPort = IsbConfig.getAppletLogoutPort();   // リソースバンドルファイルからポート番号を取得
            IsbAppletLogoutThread  appLogoutThread = new IsbAppletLogoutThread(iAppletLogoutPort);
            Thread th7 = new Thread(isbThreadGroup, appLogoutThread);
            th7.start();


        } catch (Exception e) {
            // Every failure, including missing or non-numeric config values, becomes one generic
            // IOException; unlike server mode, it is also logged at error level.
            e.printStackTrace();
            logger.error("Exception on Thread Start :" + e.getMessage());
            throw new IOException("Exception on Thread Start" + e.getMessage());
        }

    }
}
