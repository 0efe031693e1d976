/*
 * Authentication manager whose checkAuthClient ignores its arguments and sweeps every client
 * registered in IsbSocketMgr. An entry past the maximum login time is removed first. Otherwise a
 * LOGIN entry is removed once the applet login time has passed, a USE entry becomes NOUSE once its
 * last update is older than the no-use time, and a NOUSE entry becomes LOGOUT and is removed once
 * its last update is older than the logout time. The count of each state is logged after the
 * sweep, which returns true unless an exception interrupts it.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class IsbAppletUseStateCheckMode extends IsbAuthMgrAbstract {

    static Logger logger = Logger.getLogger(IsbAppletUseStateCheckMode.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    /**
     * Single instance, created lazily by getInstance.
     */
    private static IsbAppletUseStateCheckMode _IsbAuthMgr = null;
    

    /**
     * Captured once when the instance is built and used on every sweep.
     */
    private final IsbSocketMgr isbSocketMgr = IsbSocketMgr.getInstance();

    /**
     * 無操作判断時間（ミリ秒）
     */
    private final int CHECK_USER_STATE_NOUSE_TIME = IsbConfig.getStateUseToNoUseCheckTime();
    /**
     * 無操作ログアウト判断時間（ミリ秒）
     */
    private final int CHECK_USER_STATE_LOGOUT_TIME = IsbConfig.getStateNoUseToLogoutCheckTime();

    protected IsbAppletUseStateCheckMode()
    {
    	/* なにもしない */
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized IsbAppletUseStateCheckMode getInstance() {
        if (_IsbAuthMgr == null) {
            _IsbAuthMgr = new IsbAppletUseStateCheckMode();
        }
        return _IsbAuthMgr;
    }

    @Override
    public boolean checkAuthClient(String sProtocol, String sSrcIp, String sDstIp, String sDstPort, boolean bCheck) throws Exception {

        Date userStateUseTime = null;
        
        int loginNum = 0;
        int useNum = 0;
        int nouseNum = 0;
        int logoutNum = 0;

        try{
            IsbUserSocketInfo isbUserSocketInfo = null;
            IsbUserState isbUserState = null;
            String sClientIp = "";

            Enumeration e = isbSocketMgr.getIpEnum();
            while(e.hasMoreElements()) {
                sClientIp = (String) e.nextElement();
                isbUserSocketInfo = isbSocketMgr.getUserSocketInfo(sClientIp);
                // An IP listed by the enumeration can have no entry by the time it is looked up;
                // it is skipped and not counted.
                if(isbUserSocketInfo == null) {
                    logger.warn("This isbUserSocketInfo don't exist. : " + sClientIp);
                    // NULLの場合は、継続
                    continue;
                }
                // 最大ログイン時間を超えた場合はログアウトとする
                if(this.isMaxLoginTimeOutOver(sClientIp, isbUserSocketInfo.getLoginTime())) {
                    logoutNum++;
                    isbSocketMgr.deleteUserSocketInfo(sClientIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_MAX_LOGIN_TIME_OVER));
                    continue;
                }
                isbUserState = isbUserSocketInfo.getIsbUserState();
                switch(isbUserState.getUserState()) {
                    case IsbUserState.USER_STATE_LOGIN: // ログイン
                        loginNum++;
                        if (LOGGER_DEBUG)
                        {
                            logger.debug("USER_STATE_LOGIN : " + sClientIp);
                        }
                        // 初回ログイン時間を超えた場合はログイン不可とする
                        if(this.isAppletLoginTimeOutOver(sClientIp, isbUserSocketInfo.getLoginTime())) {
                            // The user was first counted as LOGIN, so this moves that count to
                            // logout.
                            logoutNum++;
                            loginNum--;
                            // ログイン時間超過の為ログイン不可
                            isbUserState.setUserState(IsbUserState.USER_STATE_LOGOUT);
                            logger.warn("checkAuthClient EXISTENCE_VERIFI NG (First Login[" + isbUserSocketInfo.getLoginTime() + "]) : " + sClientIp);
                            isbSocketMgr.deleteUserSocketInfo(sClientIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_LOGIN_TIMEOUT));
                        }
                        break;

                    case IsbUserState.USER_STATE_USE: // 使用中
                        useNum++;
                        if (LOGGER_DEBUG)
                        {
                            logger.debug("USER_STATE_USE : " + sClientIp);
                        }
                        // 無操作タイムアウト時間未満の場合、状態をそのままにして次のユーザ状態チェックを行う
                        userStateUseTime = new java.util.Date((isbUserState.getLastUpdateDate().getTime() + CHECK_USER_STATE_NOUSE_TIME));
                        if (new java.util.Date().after(userStateUseTime)) {
                            // The state only changes here; the entry stays registered.
                            nouseNum++;
                            useNum--;
                            logger.warn("USER_STATE_USE [" + isbUserState.getLastUpdateDate() + "] >>> USER_STATE_NOUSE : " + sClientIp);
                            isbUserState.setUserState(IsbUserState.USER_STATE_NOUSE);
                        }
                        break;

                    case IsbUserState.USER_STATE_NOUSE: // 無操作
                        nouseNum++;
                        if (LOGGER_DEBUG)
                        {
                            logger.debug("USER_STATE_NOUSE : " + sClientIp);
                        }
                        // 無操作ログアウトタイムアウト時間未満の場合、状態をそのままにして次のユーザ状態チェックを行う
                        userStateUseTime = new java.util.Date((isbUserState.getLastUpdateDate().getTime() + CHECK_USER_STATE_LOGOUT_TIME));
                        if (new java.util.Date().after(userStateUseTime)) {
                            logoutNum++;
                            nouseNum--;
                            logger.warn("USER_STATE_NOUSE [" + isbUserState.getLastUpdateDate() + "] >>> USER_STATE_LOGOUT : " + sClientIp);
                            isbUserState.setUserState(IsbUserState.USER_STATE_LOGOUT);
                            // 無操作ログアウトタイム超過でクライアントコネクションが必要ないので削除する
                            isbSocketMgr.deleteUserSocketInfo(sClientIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_NO_USER_RESPONSE));
                        }
                        break;
                    // Any other state value counts as a logout and the entry is left in place.
                    default:
                        logoutNum++;
                        if (LOGGER_DEBUG)
                        {
                            logger.debug("USER_STATE_LOGOUT : " + sClientIp);
                        }
                        break;
                }
                Thread.yield();
            }
            // The total equals the entries processed; entries skipped because they vanished are
            // left out.
            logger.info("result: LOGIN=" + loginNum + ", USE=" + useNum + ", NOUSE=" + nouseNum + ", LOGOUT=" + logoutNum
                    			+ " (TOTAL=" + (loginNum + useNum + nouseNum + logoutNum) + ")");
            return true;

        } catch(Exception e) {
            logger.error("checkAuthClient Error:" + e.getMessage());
        }
        return false;
    }
}
