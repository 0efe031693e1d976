/*
 * Keeps the process-wide table of logged-in users keyed by client IP, shared through a lazily
 * created singleton. setUserSocketInfo admits a login after checking the connection limit and,
 * when configured, duplicate user ids, and it replaces any older entry for the same IP.
 * deleteUserSocketInfo closes the user's socket and removes the entry, and addUserSocket attaches
 * a socket later. When the alive-check mode from IsbConfig is "server", each add and remove is
 * mirrored into IsbAliveCheckThreadPool. Login and logout outcomes are recorded through
 * IsbWriteAccessLog.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.net.Socket;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

class IsbSocketMgr
{
	static Logger logger = Logger.getLogger(IsbSocketMgr.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	
	/**
	 * Upper limit on table entries; with 0, every login is refused.
	 */
	private int iMaxConn = 0;
	/**
	 * When false, a second login with an already registered user id is refused.
	 */
	private boolean bAllowDuplicateLogin = true;
	/**
	 * Maps client IP to its login record; ConcurrentHashMap holds no null values, and its
	 * enumerations never throw ConcurrentModificationException.
	 */
	private ConcurrentHashMap<String, IsbUserSocketInfo> hIpSockTable = new ConcurrentHashMap<String, IsbUserSocketInfo>();
	/**
	 * Created only when the alive-check mode is "server", and every use of it sits behind the same
	 * config check.
	 */
	private IsbAliveCheckThreadPool aliveCheckThreadPool = null;
	private static IsbSocketMgr _IsbSocketMgr = null;
	
	private IsbWriteAccessLog isbWriteLog;

	/** Constructor
	 */
	protected IsbSocketMgr()
	{
		// wirteAccessLog
		try 
		{
			// A failure in this block raises the shared IsbThreadInterrupt signal, but the limit
			// and duplicate settings below are still read.
			isbWriteLog = new IsbWriteAccessLog();
			if("server".equals(IsbConfig.getFromAlivecheck().toLowerCase()))
			{
				aliveCheckThreadPool = IsbAliveCheckThreadPool.getInstance();
			}
		} 
		catch (Exception e) 
		{
			if (LOGGER_DEBUG)
				IsbDebug.debug("IsbSocketMgr Constructor IsbAliveCheckThreadPool GetInstance NG:" + e.getMessage());
			logger.error("IsbSocketMgr Constructor IsbAliveCheckThreadPool GetInstance NG:"+ e.getMessage());
			IsbThreadInterrupt.interrupt();
			e.printStackTrace();			
		}
		iMaxConn = IsbConfig.getUserMaxConnection();
		bAllowDuplicateLogin = IsbConfig.getAllowDuplicateLogin();
		if (LOGGER_DEBUG)
			IsbDebug.debug("AllowDuplicateLogin?:" + bAllowDuplicateLogin);
	}
	
	/**
	 *  GetInstance
	 */
	public synchronized static IsbSocketMgr getInstance()
	{
		if (_IsbSocketMgr == null)
		{
			_IsbSocketMgr = new IsbSocketMgr();
		}
		return _IsbSocketMgr;
	}

	/**
	 * 接続許可したIpアドレスと接続状況を保存する。
	 * 
	 * @param sClientIp
	 *            String 接続してきたIPアドレス
	 * @param userInfo
	 *            IsbUserSocketInfo
	 * @return 成功時は "OK," + SCL名、失敗時はエラーコード文字列
	 */
	public final String setUserSocketInfo(String sClientIp, IsbUserSocketInfo userInfo) throws Exception
	{
		try 
		{
			if (LOGGER_DEBUG)
			{
				IsbDebug.debug("user MaxConnection :" + iMaxConn);
				IsbDebug.debug("user Connection Count:" + hIpSockTable.size());
			}
			// The limit check runs before same-IP replacement, so a full table refuses even a
			// returning IP: with iMaxConn 100 and 100 entries, a login from an already registered
			// IP still returns ISB_EC_SERVER_ERROR_MAX_CONN_OVER.
			if (hIpSockTable.size() >= iMaxConn) 
			{
				if (LOGGER_DEBUG)
					IsbDebug.info("user MaxConnection over:" + sClientIp);
				writeLog(userInfo.getUsrId(), userInfo.getGroupId(),userInfo.getUsrIp(), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGCAT_ISB_SERVER_LOGIN), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGSTAT_SERVLET_LOGIN_FAILED), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_MAX_CONNECTION_OVER));
				return "ISB_EC_SERVER_ERROR_MAX_CONN_OVER";
			}
			if (LOGGER_DEBUG)
				IsbDebug.debug("AllowDuplicateLogin?:" + bAllowDuplicateLogin);
			// The duplicate scan also matches an entry from the same IP, so when duplicates are
			// disallowed, a user logging in again from the same address is refused rather than
			// replaced.
			if (!bAllowDuplicateLogin && checkUserExists(userInfo)) 
			{
				// 既に重複したユーザIDがあり、重複IDログイン設定が
				// 禁止の場合、接続を許可しない。
				writeLog(userInfo.getUsrId(), userInfo.getGroupId(),userInfo.getUsrIp(), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGCAT_ISB_SERVER_LOGIN), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGSTAT_SERVLET_LOGIN_FAILED), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_DENIED_DUPLICATE_ID_LOGIN));
				return "ISB_EC_SERVER_ERROR_DUPLICATE_LOGIN";
			}
			// The older record's socket is closed and a logout carrying the duplicate-IP message
			// is logged before the new record is stored.
			if (hIpSockTable.containsKey(sClientIp)) 
			{
				// 既に登録している IP アドレスが接続された場合、既存の接続分を切り、改めて登録しなおす。
				deleteUserSocketInfo(sClientIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_USER_LOGOUT_DUPLICATE_IP));
			}
			// The config is read again on each call, so the mode seen at this moment decides
			// whether the pool is told about the client.
			hIpSockTable.put(sClientIp, userInfo);
			if("server".equals(IsbConfig.getFromAlivecheck().toLowerCase()))
			{
				aliveCheckThreadPool.setClient(sClientIp);
			}
			// wirteAccessLog
			writeLog(userInfo.getUsrId(), userInfo.getGroupId(),userInfo.getUsrIp(),IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGCAT_ISB_SERVER_LOGIN), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGSTAT_SERVLET_LOGIN_FINISH), "");
			String sRet = "OK,"+ userInfo.getSCLName();
			return sRet;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			if (LOGGER_DEBUG)
				logger.debug("deleteUserSocketInfo:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * hashtable から、引数で渡された IP アドレスに紐づく IsbUserSocketInfo データを取得する
	 * 
	 * @param sClientIp
	 *            String 取り出したいユーザの IP アドレス
	 * @return IsbUserSocketInfo 未登録の場合は null
	 */
	public final IsbUserSocketInfo getUserSocketInfo(String sClientIp) 
	{
		// Returns the stored record itself, so callers share that object with the table.
		if (hIpSockTable.containsKey(sClientIp)) 
		{
			return hIpSockTable.get(sClientIp);
		} 
		if (LOGGER_DEBUG)
			logger.debug("getUserSocketInfo() user not registered:"+ sClientIp);
		return null;
	}
	
	/**
	 * Ipアドレスで登録テーブルを検索し、追加された user情報を削除する。 クライアント接続を削除する際に呼ばれる。
	 * 
	 * @param sClientIp
	 *            String 削除の対象となるクライアント IP アドレス
	 * @param sMsg
	 *            String アクセスログに残すキーワード
	 * @return 例外発生時は false、それ以外は true
	 */
	public final boolean deleteUserSocketInfo(String sClientIp, String sMsg) throws Exception 
	{
		String sId = null;
		String sGrpId = null;
		String sIp = null;
		
		try 
		{
			if (hIpSockTable.containsKey(sClientIp)) 
			{
				IsbUserSocketInfo userInfo = hIpSockTable.get(sClientIp);
				// ConcurrentHashMap never stores null, so null here means another thread removed
				// the entry between containsKey and get; that counts as already deleted.
				if (userInfo == null)
				{
					logger.info("deleteUserSocketInfo: userinfo Finishing deletion");
					return true;
				}
				sId = userInfo.getUsrId();
				sGrpId = userInfo.getGroupId();
				sIp = userInfo.getUsrIp();
				Socket sock = userInfo.getUserSocket();
				// A failure while closing the socket is only logged; the entry is still removed.
				if (sock != null) 
				{
					try 
					{
						sock.close();
						sock = null;
						userInfo.setUserSocket(null);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						logger.error("deleteUserSocketInfo:" + e.getMessage());
						if (LOGGER_DEBUG)
							IsbDebug.error("deleteUserSocketInfo:"+ e.getMessage());
					}
				}
				hIpSockTable.remove(sClientIp);
				userInfo = null;
				if("server".equals(IsbConfig.getFromAlivecheck().toLowerCase()))
				{
					aliveCheckThreadPool.removeClient(sClientIp);
				}
			} 
			else 
			{
				// An unknown IP counts as success and writes no logout record.
				if (LOGGER_DEBUG)
					logger.debug("deleteUserSocketInfo user delete failed(not found):"+ sClientIp);
				return true;
			}
			if (LOGGER_DEBUG)
				logger.debug("sMsg ---> " + sMsg);
			// A closed user socket and an exceeded maximum login time are logged with the
			// good-logout status; any other message, such as the duplicate-IP one, gets the plain
			// logout status.
			if (sMsg.equals(IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED)) || sMsg.equals(IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_MAX_LOGIN_TIME_OVER)))
			{
				writeLog(sId, sGrpId, sIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGCAT_ISB_SERVER_LOGOUT), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGSTAT_GOOD_LOGOUT), sMsg);
			}
			else
			{
				writeLog(sId, sGrpId, sIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGCAT_ISB_SERVER_LOGOUT), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGSTAT_LOGOUT), sMsg);
			}
			if (LOGGER_DEBUG)
				logger.debug("deleteUserSocketInfo user delete complete:" + sClientIp);
			return true;
		} 
		catch (Exception e) 
		{
			// Any exception yields false instead of propagating, even though the method declares
			// Exception.
			e.printStackTrace();
			if (LOGGER_DEBUG)
				logger.debug("deleteUserSocketInfo:" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * アプレットログイン遷移時のログ出力を行う
	 * 
	 * @param sClientIp
	 *            String 対象となるクライアント IP アドレス
	 * @return 登録済みでログ出力できれば true
	 */
	public final boolean addClientUserLogin(String sClientIp) throws Exception 
	{
		try 
		{
			// Writes an applet-login record for a registered IP; an unregistered IP is logged as
			// an error and gives false.
			if (hIpSockTable.containsKey(sClientIp)) 
			{
				IsbUserSocketInfo userInfo = hIpSockTable.get(sClientIp);
				// wirteAccessLog
				writeLog(userInfo.getUsrId(), userInfo.getGroupId(),userInfo.getUsrIp(), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGCAT_ISB_SERVER_LOGIN), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGSTAT_APPLET_LOGIN_FINISH), "");
				return true;
			}
			else
			{
				logger.error("addClientUserLogin failed(not found):"+ sClientIp);
				if (LOGGER_DEBUG)
					IsbDebug.error("addClientUserLogin failed(not found):"+ sClientIp);
				return false;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			if (LOGGER_DEBUG)
				logger.debug("addClientUserLogin:" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * クライアントのソケットを登録し、アプレットログイン遷移時のログ出力を行う
	 * 
	 * @param sClientIp
	 *            String 対象となるクライアント IP アドレス
	 * @param socket
	 *            Socket 登録するソケット
	 * @return 登録できれば true
	 */
	public final boolean addUserSocket(String sClientIp,Socket socket) throws Exception 
	{
		String sId = null;
		String sGrpId = null;
		String sIp = null;
		
		try 
		{
			// Outside "server" mode the socket is not stored and no lookup is done; the access log
			// then receives null id, group and IP, and true is returned.
			if("server".equals(IsbConfig.getFromAlivecheck().toLowerCase()))
			{
				if (hIpSockTable.containsKey(sClientIp)) 
				{
					IsbUserSocketInfo userInfo = hIpSockTable.get(sClientIp);
					// Locks the stored record while its fields are read and the socket is
					// attached.
					synchronized(userInfo)
					{
						sId = userInfo.getUsrId();
						sGrpId = userInfo.getGroupId();
						sIp = userInfo.getUsrIp();
						userInfo.setUserSocket(socket);
					}
				}
				else
				{
					logger.error("addUserSocket socket add failed(not found):"+ sClientIp);
					if (LOGGER_DEBUG)
						IsbDebug.error("addUserSocket socket add failed(not found):"+ sClientIp);
					return false;
				}
			}
			writeLog(sId, sGrpId, sIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGCAT_ISB_SERVER_LOGIN), IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGSTAT_APPLET_LOGIN_FINISH), "");
			return true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			if (LOGGER_DEBUG)
				logger.debug("deleteUserSocketInfo:" + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * 現在接続中のユーザ IP アドレスを取り出すためのEnumurateオブジェクトを返す
	 * 
	 * @return hIpSockTable.key() Enumeration
	 */
	public final Enumeration getIpEnum() 
	{
		// Keys come from a live view of the table, so IPs added or removed during enumeration may
		// or may not appear.
		return hIpSockTable.keys();
	}
	
	/**
	 * Every access-log entry passes through here; successful logins pass an empty detail string.
	 */
	private void writeLog(String id, String groupId, String ip, String action, String status, String other)
	{
		isbWriteLog.addData(id, groupId, ip, action, status, other);
	}

	/**
	 * ログインしようとしているユーザの ID が、 現在登録中の ユーザと重複しているかどうかを確認する。
	 * 
	 * @param checkUserInfo
	 *            IsbUserSocketInfo ログイン(登録)しようとしているユーザの IsbUserSocketInfo データ。
	 * @return true or false 重複の有無 true の場合、重複あり。
	 */
	private boolean checkUserExists(IsbUserSocketInfo checkUserInfo) 
	{
		if (checkUserInfo == null)
			return false;

		if (LOGGER_DEBUG)
			IsbDebug.debug("checkUserExists: user:" + checkUserInfo.getUsrId());

		// Linear scan of all entries comparing user ids with equals; entries with a null id never
		// match.
		Enumeration e = hIpSockTable.keys();
		while (e.hasMoreElements()) 
		{
			String sKey = (String) e.nextElement();
			IsbUserSocketInfo tmpUserInfo = hIpSockTable.get(sKey);
			if (tmpUserInfo == null)
			{
				continue;
			}
			if (LOGGER_DEBUG)
				IsbDebug.debug("UserExists? : tmpUserInfo.getUsrId():" + tmpUserInfo.getUsrId());
			if ((tmpUserInfo.getUsrId() != null) 
					&& (checkUserInfo.getUsrId() != null)
					&& (tmpUserInfo.getUsrId().equals(checkUserInfo.getUsrId()))) 
			{
				if (LOGGER_DEBUG)
					IsbDebug.debug("UserExists : tmpUserInfo.getUsrId():"+ tmpUserInfo.getUsrId()+ " checkUserInfo.getUsrId():"+ checkUserInfo.getUsrId());
				return true;
			}
		}
		return false;
	}
}
