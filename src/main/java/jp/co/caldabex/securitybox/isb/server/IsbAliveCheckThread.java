/*
 * Runs one check thread per client IP. It schedules a one-shot login-deadline task, then loops:
 * sleep, recheck the IP through an auth manager, and repeat until a check fails, an exception
 * occurs, the user is marked deleted, or an interrupt or the global stop flag is seen. Which
 * manager and loop are used depends on the client-auth setting, which is read once when the class
 * loads. deleteUserZumi is called from another thread and sets a flag that the loop reads after
 * each sleep. The timer is cancelled when the loop ends.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.util.Date;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * JavaAppletからの接続確認用クラス<p>
 * JavaApplet認証がされたった時CteateされIPアドレスを元に
 * ＳＢ/ＳＷに対して接続チェックを行う<br>
 * チェック間隔は、IsbConfig.getUserCheckInterval():ミリ秒<br>
 * IsbConfig.getUserLoginTimeout()の時間内にJavaAppletからの
 * ログインがない場合は削除するためのマネージャー<br>
 * チェックエラーでは自動的に接続を破棄ます<br>
 * @see IsbConfig
 * @see IsbAppletLoginCheck
 */
public class IsbAliveCheckThread extends Thread {
	static Logger logger = Logger.getLogger(IsbAliveCheckThread.class.getName());
    private static final boolean LOGGER_DEBUG = logger.isDebugEnabled();
    
    /**
     * These values are read once at class initialisation, so config changes made later do not
     * reach new threads.
     */
    private static final boolean bClientAuth = IsbConfig.isClientAuth();
    private final static int _USER_LOGIN_TIMEOUT = IsbConfig.getUserLoginTimeout();
    private final static int _CHECK_INTERVAL_TIME = IsbConfig.getUserCheckInterval();
    private String _ClientIp;
    private String _ThreadName;
    /**
     * Sleep sets this when the sleep is interrupted and clears it at the start of each call, so it
     * reflects only the latest sleep.
     */
    private boolean _Interrupt = false;
    /**
     * Set only by deleteUserZumi. It is read after every sleep and again before socket info is
     * deleted.
     */
    private boolean _UserDeleteZumi = false;//applet、socket情報のユーザ削除済みか？

    /**
     * コンストラクタ
     * @param clientIp 接続端末のIPアドレス
     * @throws Exception
     */
    public IsbAliveCheckThread(String clientIp) throws Exception {
        super();
        
        // getId differs per thread, so each name is distinct. The pool's removeClient uses the
        // IsbAliveCheckThread prefix to tell whether it is being called from a check thread.
        _ThreadName = "IsbAliveCheckThread_" + getId();
        _ClientIp = clientIp;
        
        // If renaming is refused, getName keeps the default name, which the pool's prefix check
        // does not match; _ThreadName is still used in the logs.
        try{
            setName(_ThreadName);
        }catch (SecurityException se) {
        }
        
        if (LOGGER_DEBUG) logger.debug(getName() + " : Start(" + _ClientIp + ")");
    }
    
    //終了チェック用
    private void Sleep(int timeout) {
        // Catching InterruptedException clears the thread's interrupt status, so _Interrupt is
        // what carries the interrupt on to isSleepInterrupt.
        if (LOGGER_DEBUG) logger.debug(_ThreadName + " : " + timeout + "msec Sleep ");
        try {
            _Interrupt = false;
            Thread.sleep(timeout);
        }
        catch (InterruptedException e) {
            _Interrupt = true;
            logger.info(_ThreadName + " : InterruptedException:Msg=\"" + e.getMessage() + "\"");
        }
    }
    
    /**
     * スレッド停止時に呼出
     */
    public final void deleteUserZumi() {
        if (LOGGER_DEBUG) logger.debug(_ThreadName + " :deleteUserZumi");
        _UserDeleteZumi = true;
    }

    /**
     * スレッド実行メソッド<br>
     * JavaAppletからのログイン待ち
     */
    @Override
    public void run() {
        logger.info( _ThreadName + " cheked start. ClientIp:" + _ClientIp);
        
        Timer loginCheckTimer = new Timer();
        IsbAppletLoginCheck appletLoginCheck = new IsbAppletLoginCheck(_ClientIp);
        // Fires once, 1000 ms after the configured login timeout, unless the timer is cancelled
        // first when the check loop ends.
        loginCheckTimer.schedule(appletLoginCheck, _USER_LOGIN_TIMEOUT + 1000);

        // With client auth on, the factory's Seizon manager is polled at the fixed configured
        // interval. Otherwise this thread creates its own auth-mode manager, which supplies the
        // interval.
        if (bClientAuth){
            checkAllMode();
        }else{
            checkAuthMode();
        }
    
        // Discards the login task if it has not run yet and ends the timer's background thread, so
        // an early exit leaves nothing pending.
        loginCheckTimer.cancel();
        loginCheckTimer = null;
        appletLoginCheck= null;
        logger.info( _ThreadName + " checked end. ClientIp:" + _ClientIp);
    }

    /**
     * ClientAuth == trueの時の接続確認
     */
    private void checkAllMode() {
        // In this mode an NG result or an exception only ends the loop; socket info is not deleted
        // here.
        IsbAuthMgrInterface authMgr = IsbAuthMgrFactory.getIsbAuthMgrInstance(IsbAuthMgrFactory.isbAuthMgrInstance_Seizon); 
        while (!isInterrupt()) {
            // The sleep comes first, so the first check happens one interval after start. The
            // flags are tested again after waking, so a removal or interrupt during the sleep
            // skips the check.
            Sleep(_CHECK_INTERVAL_TIME);
            if (isInterrupt() || _UserDeleteZumi) break;
            try {
                if (authMgr.checkAuthClient(null,_ClientIp,null,null,true)) {
                    if (LOGGER_DEBUG) logger.debug(new Date().toString() + ", " + _ThreadName + " checked OK ClientIp:" + _ClientIp);
                } else {
                    logger.error(new Date().toString() + ", " + _ThreadName + " checked NG ClientIp:" + _ClientIp);
                    break;
                }
            }catch (Exception e) {
                logger.error(new Date().toString() + ", " + _ThreadName + " checked Exception ErrorMsg=\""+e.getMessage()+"\" ClientIp : " + _ClientIp);
                break;
            }
        }
    }
   
    /**
     * ClientAuth == falseの時の接続確認<br>
     * IsbAuthMgrSeizonAuthMode のインスタンスを生成し接続確認をする。<br>
     * NGの場合は、削除済みでなければソケット情報のユーザを削除する
     */
    private void checkAuthMode()  {
        IsbAuthMgrSeizonAuthMode authMgrAuth = new IsbAuthMgrSeizonAuthMode();
        authMgrAuth.setClient(_ClientIp);
        while (!isInterrupt()) {
            // The interval is requested from the manager every round rather than fixed, so it can
            // differ between checks.
            Sleep(authMgrAuth.getNowCheckIntervalTime());
            if (isInterrupt() || _UserDeleteZumi) break;
            try {
                if (LOGGER_DEBUG) logger.debug(new Date().toString() + ", " + _ThreadName + " checked Start(" + authMgrAuth.getNowErrorCount() + ") ClientIp:" + _ClientIp);
                
                if (authMgrAuth.checkAuthClient(null,_ClientIp,null,null,true)) {
                    if (LOGGER_DEBUG) logger.debug(new Date().toString() + ", " + _ThreadName + " checked OK(" + authMgrAuth.getNowErrorCount() + ") ClientIp:" + _ClientIp);
                } else {
                    logger.error(new Date().toString() + ", " + _ThreadName + " checked NG(" + authMgrAuth.getNowErrorCount() + ") ClientIp:" + _ClientIp);
                    // If removeClient has already marked this user, deletion is skipped, so the
                    // same socket info is not deleted twice.
                    if (!_UserDeleteZumi){
                        IsbSocketMgr sockMgr = IsbSocketMgr.getInstance();
                        sockMgr.deleteUserSocketInfo(_ClientIp, authMgrAuth.getErrorMessage());
                        sockMgr = null;
                    }else{
                        if (LOGGER_DEBUG) logger.debug(new Date().toString() + ", " + _ThreadName + "(" + authMgrAuth.getNowErrorCount() + ") ClientIp:" + _ClientIp + " DelZumi");
                    }
                    break;
                }
            }catch (Exception e) {
                logger.error(new Date().toString() + ", " + _ThreadName + " checked Exception ErrorMsg=\""+e.getMessage()+"\" ClientIp : " + _ClientIp);
                break;
            }
        }
        
        authMgrAuth = null;
    }
    
    /**
     * 終了判定の有無を戻す
     * @return true:終了
     */
    private boolean isThreadEnd() {
        // Process-wide stop flag. The pool and both applet servers raise it through
        // IsbThreadInterrupt.interrupt.
        return IsbThreadInterrupt.isInterrupted();
    }

 
    /**
     * Reports an interrupt either from the flag Sleep set or from a pending interrupt status.
     * Thread.interrupted clears that status, so the result is latched into _Interrupt to survive
     * later calls.
     */
    private boolean isSleepInterrupt() {
        if (_Interrupt) {
            logger.info(_ThreadName + " Interrupt!!");
            return true;
        } else if (Thread.interrupted()) {
            logger.info(_ThreadName + " Interrupt!!");
            _Interrupt = true;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 終了判定
     * @return true:終了
     */
    private boolean isInterrupt() {
        // The global stop flag is checked first; only if it is clear does this thread's own
        // interrupt state decide.
        if (isThreadEnd()) {
            return true;
        }
        return isSleepInterrupt();
    }

}
