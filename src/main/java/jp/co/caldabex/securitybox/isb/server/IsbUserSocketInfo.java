/*
 * Holds one connected user's session data, filled in through setters: key-exchange line, address,
 * ID, group, session ID, shared secret, socket, service table and SCL details. fullDataCheck must
 * pass before the socket is handled. It tests the required fields in a fixed order and caches a
 * successful result. The service table has the shape SCLtoHashtable builds: address string keys
 * mapped to Vectors of IsbUserService, which toString walks when it dumps the record. A user-state
 * tracker exists only when alive-checking is configured for the client side.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.net.Socket;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

class IsbUserSocketInfo {

    // 保持データ
    private String	sKeyLine			= null;                 // 鍵交換ライン
    private String	sUsrIp				= null;                 // 利用者IP
    private String	sUsrId				= null;                 // 利用者ID
    private String  sGroupId            = null;                 // グループID

    private String	sSessionId			= null;                 // セッションID
    private String	sSecret				= null;                 // 共有通信鍵

    private Socket	scUserSocket		= null;                 // 利用者ソケット

    /**
     * Expected to map address strings to Vectors of IsbUserService; toString casts on that basis.
     */
    private Hashtable	hServiceList	= null;                 // サービス一覧
    /**
     * -1 marks "not set"; fullDataCheck rejects any negative value, so 0 is accepted.
     */
    private int	      	iSCLNumber			= -1;					// サービスコントロール一覧番号
    private String	sSCLName			= null;                 // サービスコントロール一覧名

    private boolean isInternetCanUse 	= false;				// インターネット接続使用可否

    private Timestamp tLoginTime		= null;                 // ログイン時刻

    /**
     * Set only by a successful fullDataCheck and never cleared here, so fields changed afterward
     * are not rechecked.
     */
    private boolean isFullDataChecked	= false;                // データチェック済

    /**
     * Created only by the constructor in client alive-check mode; otherwise it stays null unless
     * setIsbUserState is called.
     */
    private IsbUserState oIsbUserState = null;


    

    /**
     * The config value is lower-cased before comparison, so "Client" or "CLIENT" also creates the
     * state tracker.
     */
    protected IsbUserSocketInfo () {
        //初期化
        if("client".equals(IsbConfig.getFromAlivecheck().toLowerCase())){
            this.setIsbUserState(new IsbUserState());
        }
    }

    /**
     * Socketを取り扱うため、
     * 情報をチェックします
     *
     * @return boolean true=正常
     */
    public boolean fullDataCheck () {
        // Once a check has passed, later calls return true without looking at the fields again.
        if (isFullDataChecked) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("data already checked.");
            }
            return true;
        }

        // The first missing field decides the result and is logged at debug. Group ID, service
        // list, internet flag and user state are not checked.
        if (getKeyLine () == null) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("getKeyLine() is null");
            }
            return false;
        }
        if (getUsrIp () == null) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("getUsrIp() is null");
            }
            return false;
        }
        if (getUsrId () == null) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("getUsrId() is null");
            }
            return false;
        }

        if (getSessionId () == null) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("getSessionId() is null");
            }
            return false;
        }
        if (getSecret () == null) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("getSecret() is null");
            }
            return false;
        }

        if (getUserSocket () == null) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("getUserSocket() is null");
            }
            return false;
        }

        // Fails only while the number is still negative, such as the initial -1.
        if (getSCLNumber() < 0) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("getSCLNumber() is null");
            }
            return false;
        }
        if (getSCLName () == null) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("getSCLName() is null");
            }
            return false;
        }
        if (getLoginTime () == null) {
            if (LOGGER_DEBUG) {
                IsbDebug.debug("getLoginTime() is null");
            }
            return false;
        }
        // Latches success so later calls take the early return above.
        isFullDataChecked = true;
        return true;
    }

    public String toString () {

        StringBuffer    sb = new StringBuffer ();

        // 以下、全て保持データ転記のみ
        sb.append ("KeyLine Length:").append (getKeyLine () == null ? 0 : getKeyLine ().length ()).append ("\n");
        sb.append ("UserIP:").append (getUsrIp ()).append ("\n");
        sb.append ("UserID:").append (getUsrId ()).append ("\n");
        sb.append ("SessionID:").append (getSessionId ()).append ("\n");
        sb.append ("Secret:").append (getSecret ()).append ("\n");
        if (getUserSocket () != null) {
            sb.append ("UserSocket connect:").append ("true").append ("\n");
        } else {
            sb.append ("UserSocket connect:").append ("false").append ("\n");
        }
        Hashtable hTest = getServiceList ();
        // A null table and an empty table both print "ServiceList:null". Key order follows
        // Hashtable enumeration, not insertion order.
        if (hTest != null && hTest.size() > 0) {
            sb.append ("ServiceList:").append ("\n");
            Enumeration e = hTest.keys();
            while (e.hasMoreElements()) {
                String sKey = (String)e.nextElement();
                Vector vServices = (Vector)hTest.get(sKey);

                sb.append (sKey).append ("\n");
                // Prints each service's protocol, address, start port and end port tab-indented
                // under its address key.
                for (int i = 0; i < vServices.size(); i++) {
                    IsbUserService oService = (IsbUserService)vServices.elementAt(i);
                    sb.append ("\t").append (oService.sProto).append ("\n");
                    sb.append ("\t").append (oService.sIP).append ("\n");
                    sb.append ("\t").append (Integer.toString(oService.iStartPort)).append ("\n");
                    sb.append ("\t").append (Integer.toString(oService.iEndPort)).append ("\n");
               }
            }
        } else {
            sb.append ("ServiceList:").append ("null").append ("\n");
        }
        sb.append ("SCLNumber:").append (Integer.toString(getSCLNumber())).append ("\n");
        sb.append ("SCLName:").append (getSCLName ()).append ("\n");
        sb.append ("InternetCanUse:").append (getInternetCanUse ()).append ("\n");
        sb.append ("LoginTime:").append (getLoginTime ()).append ("\n");

        return sb.toString ();

    }

    public String getKeyLine() {
        return sKeyLine;
    }
    public void setKeyLine(String keyLine) {
        sKeyLine = keyLine;
    }

    public String getUsrIp() {
        return sUsrIp;
    }
    public void setUsrIp(String usrIp) {
        sUsrIp = usrIp;
    }

    public String getUsrId() {
        return sUsrId;
    }
    public void setUsrId(String usrId) {
        sUsrId = usrId;
    }

    public String getGroupId() {
        return sGroupId;
    }
    public void setGroupId(String groupId){
        sGroupId = groupId;
    }

    public String getSessionId() {
        return sSessionId;
    }
    public void setSessionId(String sessionId) {
        sSessionId = sessionId;
    }

    public String getSecret() {
        return sSecret;
    }
    public void setSecret(String secret) {
        sSecret = secret;
    }

    public Socket getUserSocket() {
        return scUserSocket;
    }
    public void setUserSocket(Socket userSocket) {
        scUserSocket = userSocket;
    }

    public Hashtable getServiceList() {
        return hServiceList;
    }
    /**
     * Stores the given table reference directly; later changes made through that reference show up
     * here.
     */
    public void setServiceList(Hashtable serviceList) {
        hServiceList = serviceList;
    }

    public void setSCLNumber(int sclNumber) {
        this.iSCLNumber = sclNumber;
    }
    public int getSCLNumber() {
        return iSCLNumber;
    }

    public void setSCLName (String sclName) {
        this.sSCLName = sclName;
    }
    public String getSCLName () {
        return sSCLName;
    }

    public void setInternetCanUse (boolean internetCanUse) {
        this.isInternetCanUse = internetCanUse;
    }
    public boolean getInternetCanUse () {
        return isInternetCanUse;
    }

    public Timestamp getLoginTime() {
        return tLoginTime;
    }
    public void setLoginTime(Timestamp loginTime) {
        tLoginTime = loginTime;
    }
    
    public IsbUserState getIsbUserState() {
        return oIsbUserState;
    }
    public void setIsbUserState(IsbUserState isbUserState) {
        oIsbUserState = isbUserState;
    }

    //ログ

    static Logger logger = Logger.getLogger(IsbUserSocketInfo.class.getName());
    /**
     * Captured once at class load, like the flag in IsbSystem.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
}
