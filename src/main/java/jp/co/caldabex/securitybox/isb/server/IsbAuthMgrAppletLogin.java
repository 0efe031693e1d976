/*
 * Decides whether a source IP may start ISB by looking up its entry in the shared IsbSocketMgr and
 * requiring that the entry still holds a user socket. It is a lazily created singleton that
 * refuses an empty or unregistered IP.
 */
package jp.co.caldabex.securitybox.isb.server;

/**
 * APPLET_LOGIN_AUTH_MODE 時に登録済みのクライアントかチェックするクラス
 */
public class IsbAuthMgrAppletLogin extends IsbAuthMgrAbstract {
	/**
	 *  ISB認証マネージャ
	 */
	private static IsbAuthMgrAppletLogin _IsbAuthMgr;

	/**
	 *  コンストラクタ
	 */
	protected IsbAuthMgrAppletLogin() {	}

	/**
	 * インスタンス取得
	 */
	public static synchronized IsbAuthMgrAppletLogin getInstance() {
		// Because the method is synchronized, concurrent first calls still share one instance.
		if ( _IsbAuthMgr == null )
			_IsbAuthMgr = new IsbAuthMgrAppletLogin();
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

		IsbSocketMgr sockMgr = IsbSocketMgr.getInstance();
		IsbUserSocketInfo userInfo = sockMgr.getUserSocketInfo(sSrcIp);

		//雛型データ取得確認
		if ( userInfo == null ) {
			logger.info("checkAuthClient AppletLoginCheck ip is unregistered: " + sSrcIp);
			if ( LOGGER_DEBUG )
				IsbDebug.info("checkAuthClient AppletLoginCheck requested ip is unregistered: " + sSrcIp);
			return false;
		}

		// ソケット確認（アプレットされていない状態でのＩＳＢ起動の場合はソケットない）
		if ( userInfo.getUserSocket() == null ) {
			// No socket means no applet connection, so the entry is deleted with the login-timeout
			// message. A failed delete is only logged, and the answer stays false.
			logger.error("checkAuthClient  AppletLoginCheck NG : " + sSrcIp);

			// まだ、雛型データがあるか（ケースバイケースでなかったり・・・）
			try {
				sockMgr.deleteUserSocketInfo(
						sSrcIp,
						IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_LOGIN_TIMEOUT));
			} catch ( Exception e ) {
				logger.error("checkAuthClient Error:"
						+ sSrcIp
						+ " , "
						+ e.getMessage() );
			}
			return false;
		}
		return true;
	}

	} // end of calss IsbAuthMgrAppletLogin
