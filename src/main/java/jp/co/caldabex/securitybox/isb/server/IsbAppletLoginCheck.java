/*
 * TimerTask that runs a single login check for one client IP through the authentication manager
 * that IsbAuthMgrFactory returns for the AppletLogin kind, and logs whether the check succeeded,
 * failed or threw.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class IsbAppletLoginCheck extends TimerTask {

    /**
     * Log output goes to the category named after IsbAliveCheckThread, so it follows that
     * category's level and appenders.
     */
    static Logger logger = Logger.getLogger(IsbAliveCheckThread.class.getName());
    /**
     * The debug flag is read once at class load, so later log-level changes do not affect it.
     */
    private static final boolean LOGGER_DEBUG = logger.isDebugEnabled();

    // 認証管理
    private static IsbAuthMgrInterface _AuthMgr = IsbAuthMgrFactory.getIsbAuthMgrInstance(IsbAuthMgrFactory.isbAuthMgrInstance_AppletLogin);

    // クライアントIP
    private String _ClientIp = null;

    /**
     * The client IP is fixed at construction and reused on every run of the task.
     */
    public IsbAppletLoginCheck(String clientIp) {
        
        if (LOGGER_DEBUG)
        {
            logger.debug("new IsbAppletLoginCheck ClientIP:" + clientIp);
        }
        _ClientIp = clientIp;
    }

    @Override
    public void run() {
        try {
            // Only the source IP is passed; protocol, destination IP and port are null and the
            // check flag is false. Every outcome, including an exception, is logged and nothing
            // escapes run, which a Timer needs because an exception thrown from a task ends the
            // Timer's thread.
            if (_AuthMgr.checkAuthClient(null, _ClientIp, null, null, false)) {
                logger.info(new java.util.Date().toString() + ", AppletLogin checked OK" + " ClientIp:" + _ClientIp);
            } else {
                logger.error(new java.util.Date().toString() + ", AppletLogin checked NG" + " ClientIp:" + _ClientIp);
            }
        } catch (Exception e) {
            logger.error(new java.util.Date().toString() + ",  AppletLogin checked Exception" + " ErrorMsg=\"" + e.getMessage() + "\" ClientIp : " + _ClientIp);
        }
    }

}
