/*
 * Runs a background loop that, until IsbThreadInterrupt reports interruption, sleeps for the
 * configured cycle and then calls checkAuthClient on one reused IsbAppletUseStateCheckMode with
 * null arguments, logging the pass duration when debug is on. An exception from one pass is logged
 * and the loop continues; an exception escaping the loop is logged as fatal and calls
 * IsbThreadInterrupt.interrupt().
 */
package jp.co.caldabex.securitybox.isb.server;

import java.util.Date;

import org.apache.log4j.Logger;

public class IsbCheckUserStateThread extends Thread {

    static Logger logger = Logger.getLogger(IsbCheckUserStateThread.class.getName());
    private static final boolean LOGGER_DEBUG = logger.isDebugEnabled();

    private final int CHECK_USER_STATE_SLEEP_TIME = IsbConfig.getStateCheckCycleTime();

    IsbCheckUserStateThread() {

    }

    @Override
    public void run() {
        try {
            IsbAppletUseStateCheckMode isbAppletUseStateCheckMode = new IsbAppletUseStateCheckMode();

            while (!IsbThreadInterrupt.isInterrupted()) {

                Sleep(CHECK_USER_STATE_SLEEP_TIME);

                // ログ出力
                long startTime = new Date().getTime();

                try {
                    // 存在認証チェック
                    isbAppletUseStateCheckMode.checkAuthClient(null, null, null, null, true);
                }
                catch (Exception e) {
                    logger.error("checkAuthClient error : " + e.getMessage());
                }

                // ログ出力
                if (LOGGER_DEBUG) {
                    long checktime = new Date().getTime() - startTime;
                    logger.debug("check time : " + checktime + "ms");
                }
            }
        } catch (Exception e) {
            logger.fatal("error on running thread : " + e.getMessage());
            IsbThreadInterrupt.interrupt();
        }
    }

    private void Sleep(int sleepTime) {
        try {
            // An interrupt here is swallowed; the loop stops only through IsbThreadInterrupt, not
            // through the thread's own interrupt status.
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
        }
    }

}
