/*
 * Reads the ISB server settings from the resource bundle "isb", with one static getter per key.
 * Every getter goes through getString, which trims the value; getInt and getBoolean then parse it,
 * and the two host getters resolve it to an IP address. Nothing is cached here: each call asks
 * ResourceBundle again, so the result follows the default locale at the time of the call. The
 * tests rely on this to select isb_LOCALE.properties overrides.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * ISB サーバーの設定値をリソースバンドル(isb.properties)から取得するクラス
 * 時間の設定値は全てミリ秒
 */
public class IsbConfig {

    /** リソースバンドル名 */
    private static final String BUNDLE_NAME = "isb";

    /**
     * Throws MissingResourceException when the key is absent. The trim means a value written with
     * trailing blanks, such as "8080 ", still parses in getInt.
     */
    private static String getString(String sKey) throws MissingResourceException {
        return ResourceBundle.getBundle(BUNDLE_NAME).getString(sKey).trim();
    }

    /**
     * A value that is not a decimal int, such as "abc" or an empty value, throws
     * NumberFormatException to the caller; no default is substituted.
     */
    private static int getInt(String sKey) throws MissingResourceException, NumberFormatException {
        return Integer.parseInt(getString(sKey));
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" read as false
     * instead of failing.
     */
    private static boolean getBoolean(String sKey) throws MissingResourceException {
        return Boolean.valueOf(getString(sKey)).booleanValue();
    }

    /**
     * Each of these getters makes a fresh bundle lookup, so a missing or malformed key shows up
     * only when that getter is first called, not when the class loads.
     */
    public static int getDebugLevel()                  { return getInt("DEBUG_LEVEL"); }
    /** "server" 又は "client" */
    public static String getFromAlivecheck()           { return getString("FROM_ALIVECHECK"); }
    public static int getServletPort()                 { return getInt("SERVLET_PORT"); }
    public static int getAppletPort()                  { return getInt("APPLET_PORT"); }
    public static int getAppletLogoutPort()            { return getInt("APPLET_LOGOUT_PORT"); }
    public static int getRelayAuthPort()               { return getInt("RELAY_AUTH_PORT"); }
    public static int getNwApiRestPort()               { return getInt("NWAPI_REST_PORT"); }
    public static int getPoolThreadCount()             { return getInt("POOL_THREAD_COUNT"); }
    public static int getIsbrMaxAccept()               { return getInt("ISBR_MAX_ACCEPT"); }
    public static String getServiceSubnetFile()        { return getString("SERVICE_SUBNET_FILE"); }
    public static String getServiceIpFile()            { return getString("SERVICE_IP_FILE"); }
    public static int getFileCheckInterval()           { return getInt("FILE_CHECK_INTERVAL"); }
    public static boolean isClientAuth()               { return getBoolean("CLIENT_AUTH"); }
    public static int getUserLoginTimeout()            { return getInt("USER_LOGIN_TIMEOUT"); }
    /** 0 の場合は無制限 */
    public static int getUserMaxLoginTime()            { return getInt("USER_MAX_LOGIN_TIME"); }
    public static int getUserCheckInterval()           { return getInt("USER_CHECK_INTERVAL"); }
    public static int getStateCheckCycleTime()         { return getInt("STATE_CHECK_CYCLE_TIME"); }
    public static int getStateUseToNoUseCheckTime()    { return getInt("STATE_USE_TO_NOUSE_TIME"); }
    public static int getStateNoUseToLogoutCheckTime() { return getInt("STATE_NOUSE_TO_LOGOUT_TIME"); }
    public static int getServletTimeOut()              { return getInt("SERVLET_TIMEOUT"); }
    public static int getAuthTimeOut()                 { return getInt("AUTH_TIMEOUT"); }
    public static int getAuthRetryRecvTimeout()        { return getInt("AUTH_RETRY_RECV_TIMEOUT"); }
    public static int getAuthMaxErrCount()             { return getInt("AUTH_MAX_ERR_COUNT"); }
    public static String getIsbSecret()                { return getString("ISB_SECRET"); }
    public static int getAccessLogCycleTime()          { return getInt("ACCESS_LOG_CYCLE_TIME"); }
    public static String getCryptMethod()              { return getString("CRYPT_METHOD"); }
    public static int getAppletTimeOut()               { return getInt("APPLET_TIMEOUT"); }
    public static int getAppletPingPort()              { return getInt("APPLET_PING_PORT"); }
    public static int getAppletPingCycleTime()         { return getInt("APPLET_PING_CYCLE_TIME"); }
    public static String getAppletGraphFileName()      { return getString("APPLET_GRAPH_FILE"); }
    public static int getUserMaxConnection()           { return getInt("USER_MAX_CONNECTION"); }
    public static boolean getAllowDuplicateLogin()     { return getBoolean("ALLOW_DUPLICATE_LOGIN"); }

    /** ISB サーバーのホスト名を IP アドレスにして返す */
    public static String getIsbServerIp() throws UnknownHostException {
        // getByName returns an IP literal's own address without a lookup and resolves a host name.
        // UnknownHostException reaches the caller when the name cannot be resolved.
        return InetAddress.getByName(getString("ISB_SERVER_HOST")).getHostAddress();
    }

    /** サーブレット(Web アプリ)のホスト名を IP アドレスにして返す */
    public static String getServletIp() throws UnknownHostException {
        return InetAddress.getByName(getString("SERVLET_HOST")).getHostAddress();
    }
}
