/*
 * Authenticates a registered client for the Seizon check by decrypting the received data with the
 * entry's key line and comparing the result to the stored session id. setReceiveData must store
 * the received data before checkAuthClient runs, because the check reads it from the instance
 * field. On success the user state becomes USE, which is the state
 * IsbAuthMgrFromAppletPacketAuthMode requires. On a missing key line, a wrong secret or an IP
 * mismatch, the state is set to LOGOUT and the entry is deleted.
 */
package jp.co.caldabex.securitybox.isb.server;

import org.apache.log4j.Logger;

public class IsbAuthMgrFromAppletAuthMode
		extends
			IsbAuthMgrAbstract {

	/**
	 * ロガー
	 */
	static Logger logger = Logger.getLogger(
					IsbAuthMgrFromAppletAuthMode.class.getName());

	/**
	 *  共通データ受信データ
	 */
	private String sRsvData = null;
	
	/**
	 *  ISB ソケットマネージャ
	 */
	private static IsbSocketMgr isbSocketMgr = IsbSocketMgr.getInstance();

	/**
	 *  コンストラクタ
	 */
	public IsbAuthMgrFromAppletAuthMode() {}
	
	/*************************************************
	 * クライアント認証問い合わせ
	 ************************************************/
	public boolean checkAuthClient(
			String sProtocol,
			String sSrcIp,
			String sDstIp,
			String sDstPort, 
			boolean bCheck) throws Exception {
		
		// Every step sits inside the try, so any exception, including a NullPointerException if
		// decrypt returns null, is logged and answered with false rather than thrown.
		try {
			if ( sSrcIp == null || "".equals(sSrcIp) ) {
				return false;
			}
			
			IsbUserSocketInfo isbUserSocketInfo = isbSocketMgr.getUserSocketInfo(sSrcIp);

			// IPが登録されてたか？
			if ( isbUserSocketInfo == null ) {
				// IPが未登録;
				logger.warn("checkAuthClient requested ip is unregistered : " + sSrcIp);
				return false;
			}
		
			if ( isMaxLoginTimeOutOver(sSrcIp, isbUserSocketInfo.getLoginTime()) ) {
				isbSocketMgr.deleteUserSocketInfo(
						sSrcIp,
						IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_MAX_LOGIN_TIME_OVER));
				logger.warn("MaxLoginTimeOutOver : " + sSrcIp);
				return false;
			}
		
			// 認証されているか
			IsbUserState isbUserState = isbUserSocketInfo.getIsbUserState();
			// A logged-out entry is refused without being deleted.
			if ( isbUserState.getUserState() == IsbUserState.USER_STATE_LOGOUT ) {
				logger.warn("UserState is USER_STATE_LOGOUT : " + sSrcIp);
				return false;
			}

			// 登録情報なし
			if ( isbUserSocketInfo.getKeyLine() == null  ||
				"".equals(isbUserSocketInfo.getKeyLine()) ) {
				logger.error("invalid register data(fatal error) : " + sSrcIp);
				isbUserState.setUserState(IsbUserState.USER_STATE_LOGOUT);
				isbSocketMgr.deleteUserSocketInfo(
						sSrcIp,
						IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_INVALID_USER_DATA));
				return false;
			}

			IsbCrypt isbCrypt = new IsbCrypt();
			String sDecryptStr = isbCrypt.decrypt(isbUserSocketInfo.getKeyLine(), sRsvData);

			// 認証処理
			if ( !sDecryptStr.equals(isbUserSocketInfo.getSessionId()) ) {
				// 権限ないクライアントからの接続
				logger.error("error unauthorized client:secret unmatch : " + sSrcIp);
				isbUserState.setUserState(IsbUserState.USER_STATE_LOGOUT);
				isbSocketMgr.deleteUserSocketInfo(
						sSrcIp,
						IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_INVALID_USER_DATA));
				return false;
			}

			// The entry was looked up by sSrcIp, so this compares the lookup key with the IP
			// stored inside the entry.
			if ( !sSrcIp.equals(isbUserSocketInfo.getUsrIp()) ) {
				// 権限ないクライアントからの接続
				logger.error("error unauthorized client:ip unmatch"
						+ "(" + sSrcIp + ", " + isbUserSocketInfo.getUsrIp() + ")" );
				isbUserState.setUserState(IsbUserState.USER_STATE_LOGOUT);
				isbSocketMgr.deleteUserSocketInfo(
						sSrcIp,
						IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_INVALID_USER_DATA));
				return false;
			}

			// The client is counted through addClientUserLogin only when moving from LOGIN. An
			// entry already in USE skips this step. If the count is refused, the method returns
			// false and the state stays LOGIN.
			if ( IsbUserState.USER_STATE_LOGIN == isbUserState.getUserState() ) {
				// ISB起動終了の制御を行う クライアント接続
				if ( !isbSocketMgr.addClientUserLogin(sSrcIp) ) {
					return false;
				}
			}

			isbUserState.setUserState(IsbUserState.USER_STATE_USE);
			return true;
				
		} catch ( Exception e ) {
			logger.error("checkAuthClient Error:" + e.getMessage() );
			return false;
		}
	}
	
	public final void setReceiveData( String receiveData ) {
		sRsvData = receiveData;
	}
	
} // end of class IsbAuthMgrFromAppletAuthMode
