/*
 * Supplies log message text from the isb_logmsg resource bundle for the default locale, loaded
 * once when the class initializes. Each public constant's value equals its own name and serves as
 * the lookup key passed to getLogMsg.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * If the bundle cannot be found, getBundle fails during class initialization, so the first use of
 * any member, even a key constant, throws ExceptionInInitializerError and later uses throw
 * NoClassDefFoundError.
 */
public class IsbLogMsg {

    /** プロパティ */
    private static ResourceBundle prop = ResourceBundle.getBundle("isb_logmsg", Locale.getDefault());

    /** 各種MSG */
    public static String ISB_LOGMSG_LOGIN_TIMEOUT         = "ISB_LOGMSG_LOGIN_TIMEOUT";
    public static String ISB_LOGMSG_MAX_LOGIN_TIME_OVER   = "ISB_LOGMSG_MAX_LOGIN_TIME_OVER";
    public static String ISB_LOGMSG_INVALID_USER_DATA     = "ISB_LOGMSG_INVALID_USER_DATA";
    public static String ISB_LOGMSG_NO_USER_RESPONSE      = "ISB_LOGMSG_NO_USER_RESPONSE";
    public static String ISB_LOGMSG_INVALID_USER_RESPONSE = "ISB_LOGMSG_INVALID_USER_RESPONSE";
    public static String ISB_LOGMSG_UNKNOWN_HOST          = "ISB_LOGMSG_UNKNOWN_HOST";
    public static String ISB_LOGMSG_NOROUTE_TO_HOST       = "ISB_LOGMSG_NOROUTE_TO_HOST";
    public static String ISB_LOGMSG_ICMP_RECV             = "ISB_LOGMSG_ICMP_RECV";
    public static String ISB_LOGMSG_USER_SOCKET_CLOSED         = "ISB_LOGMSG_USER_SOCKET_CLOSED";
    public static String ISB_LOGMSG_USER_LOGOUT_SERVER_DOWN    = "ISB_LOGMSG_USER_LOGOUT_SERVER_DOWN";
    public static String ISB_LOGMSG_USER_LOGOUT_DUPLICATE_IP   = "ISB_LOGMSG_USER_LOGOUT_DUPLICATE_IP";
    public static String ISB_LOGMSG_MAX_CONNECTION_OVER        = "ISB_LOGMSG_MAX_CONNECTION_OVER";
    public static String ISB_LOGMSG_DENIED_DUPLICATE_ID_LOGIN  = "ISB_LOGMSG_DENIED_DUPLICATE_ID_LOGIN";

    /**
     * Keys for categories (LOGCAT) and statuses (LOGSTAT), looked up the same way as the message
     * keys above.
     */
    public static String ISB_LOGCAT_ISB_SERVER_LOGIN  = "ISB_LOGCAT_ISB_SERVER_LOGIN";
    public static String ISB_LOGCAT_ISB_SERVER_LOGOUT = "ISB_LOGCAT_ISB_SERVER_LOGOUT";

    public static String ISB_LOGSTAT_SERVLET_LOGIN_FAILED = "ISB_LOGSTAT_SERVLET_LOGIN_FAILED";
    public static String ISB_LOGSTAT_SERVLET_LOGIN_FINISH = "ISB_LOGSTAT_SERVLET_LOGIN_FINISH";
    public static String ISB_LOGSTAT_APPLET_LOGIN_FINISH  = "ISB_LOGSTAT_APPLET_LOGIN_FINISH";
    public static String ISB_LOGSTAT_GOOD_LOGOUT          = "ISB_LOGSTAT_GOOD_LOGOUT";
    public static String ISB_LOGSTAT_LOGOUT               = "ISB_LOGSTAT_LOGOUT";

    /**
     *
     * ログ用メッセージを取得するメソッドです。
     *
     * @param   String sKey     キー
     * @return  String          ログ用メッセージ
     * @throws  MissingResourceException
     *
     */
    public static String getLogMsg(String sKey) throws MissingResourceException {
        // For example, getLogMsg(ISB_LOGMSG_USER_LOGOUT_SERVER_DOWN) looks up the key
        // "ISB_LOGMSG_USER_LOGOUT_SERVER_DOWN"; an absent key throws MissingResourceException and
        // a null key throws NullPointerException.
        return prop.getString(sKey);
    }

}
