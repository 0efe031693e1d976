/*
 * Checks packets without client authentication, letting a registered source through when its
 * service list covers the packet. It needs all four fields, a registered entry, a live applet
 * socket, a login time within the maximum, complete data and a readable service list. Entries that
 * fail a timeout or the data check are deleted, so later packets from that IP fail as
 * unregistered.
 */
package jp.co.caldabex.securitybox.isb.server;

/**
 *  SelfMode 時に登録済みのクライアントかチェックするクラス
 *
 */
public class IsbAuthMgrPacketAuthMode
extends 
IsbAuthMgrAbstract {
	

	/**
	 *  ISB認証マネージャ　シングルトンのためインスタンスを隠ぺい
	 */
	private static IsbAuthMgrPacketAuthMode _IsbAuthMgr;

	/**
	 *  コンストラクタ
	 */
	protected IsbAuthMgrPacketAuthMode() {	}

	/**
	 *  インスタンス取得
	 */
	public static synchronized IsbAuthMgrPacketAuthMode getInstance() {
		if ( _IsbAuthMgr == null )
			_IsbAuthMgr = new IsbAuthMgrPacketAuthMode();
		return _IsbAuthMgr;
	}

	/**
	 *  ISB起動時 クライアント問い合わせ
	 */
	public final boolean checkAuthClient(
			         String sProtocol,
					 String sSrcIp,
					 String sDstIp,
					 String sDstPort, 
					 boolean bCheck ) throws Exception {
		// パラメータチェック
		if ( sSrcIp == null || sSrcIp.equals("") )
			return false;
		if ( sProtocol == null || sProtocol.equals("") )
			return false;
		if ( sDstIp == null || sDstIp.equals("") )
			return false;
		if ( sDstPort == null || sDstPort.equals("") )
			return false;
		
		// ISBソケット管理のセッティング
		IsbSocketMgr sockMgr = IsbSocketMgr.getInstance();
		IsbUserSocketInfo userInfo = null ;
		
		// ソケットマネージャーからパケットのIPアドレスでISBソケット管理データを取得
		userInfo = sockMgr.getUserSocketInfo(sSrcIp);

		// The do-while(false) runs once, and the break below jumps to the final return false.
		do {
			// 雛型データ取得確認
			if ( userInfo == null ) {
				logger.info("checkAuthClient requested ip is unregistered: " + sSrcIp);
				if ( LOGGER_DEBUG )
					IsbDebug.info("checkAuthClient requested ip is unregistered: " + sSrcIp);
				return false;
			}

			// アプレットとの接続が切れている場合
			// サービスタイムアウトチェック
			if ( userInfo.getUserSocket() == null ) {
				// アプレットログイン時のタイムアウトチェック
				if ( !isAppletLoginTimeOutOver(sSrcIp, userInfo.getLoginTime()) ) {
					// A socketless entry still inside the applet login timeout is refused but
					// kept. Once that timeout has passed, the next packet from the same IP deletes
					// the entry.
					break;	// 登録レコード削除禁止
				}
				logger.error("checkAuthClient EXISTENCE_VERIFI NG : " + sSrcIp);
				// A failed delete is only logged, and the packet is refused either way.
				try {
					sockMgr.deleteUserSocketInfo(sSrcIp,
							IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_LOGIN_TIMEOUT));
				} catch ( Exception ex ) {
					logger.error("ISB NG deleteUserSocketInfo() Exception (" + sSrcIp + ", "
							+ ex.getMessage() + ")");
				}
				return false;
			}

			// This is reached only with a live socket; a socketless entry is judged by the applet
			// login timeout above instead.
			if ( isMaxLoginTimeOutOver(sSrcIp, userInfo.getLoginTime()) ) {
				sockMgr.deleteUserSocketInfo(sSrcIp,
						IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_MAX_LOGIN_TIME_OVER));
				return false;
			}

			// ********************************************************
			// データ全てがデータがそろっているかチェックします
			// ********************************************************
			if ( !userInfo.fullDataCheck() ) {
				// log
				logger.fatal(
						"checkAuthClient requested ip registered data is invalid: "
						+ userInfo.toString());
				if ( LOGGER_DEBUG )
					IsbDebug.fatal(
							"checkAuthClient requested ip registered data is invalid: "
								+ userInfo.toString());
				sockMgr.deleteUserSocketInfo(sSrcIp,
						IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_INVALID_USER_DATA));
				return false;
			}
			
			// ********************************************************
			// ISB読み込みチェック ISBの通信のためREAD
			// ********************************************************
			if ( !isIsbServiceListReading() ) {
				return false;
			}
			
			// ********************************************************
			// サービスリストとパケットのチェック
			// ********************************************************
			if ( isRangeIsbServiceList(userInfo, sProtocol, sSrcIp, sDstIp, sDstPort) ) {
				return true;
			} else {
				return false;
			}
		} while ( false );
		// This is reached only through the break, when the socket is gone but the applet login
		// timeout has not yet passed.
		return false;
	}
} // end of class IsbAuthMgrPacketAuthMode
