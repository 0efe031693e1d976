/*
 * Checks each packet from an applet-registered source against that user's service list. All four
 * address fields must be non-empty, and the entry must exist, be within the maximum login time and
 * be in USE state. The service list must also be readable before the range test decides. Any
 * exception is logged and yields false.
 */
package jp.co.caldabex.securitybox.isb.server;

import org.apache.log4j.Logger;

/**
 *  SelfMode 時に（ISBアプレットから）登録済みのクライアントかチェックするクラス
 *
 */
public class IsbAuthMgrFromAppletPacketAuthMode extends IsbAuthMgrAbstract {

	/**
	 * ロガー
	 */
	static Logger logger = Logger.getLogger(
			IsbAuthMgrFromAppletPacketAuthMode.class.getName());
	/**
	 * This is read once at class load, so a log level changed later does not switch these info
	 * messages on or off.
	 */
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	/**
	 *  ISB認証マネージャ　シングルトンのためインスタンスを隠ぺい
	 */
	private static IsbAuthMgrFromAppletPacketAuthMode _IsbAuthMgr;
	
	/**
	 *  コンストラクタ
	 */
	protected IsbAuthMgrFromAppletPacketAuthMode() {	}

	/**
	 *  インスタンス取得
	 */
	public static synchronized IsbAuthMgrFromAppletPacketAuthMode getInstance() {
		if ( _IsbAuthMgr == null )
			_IsbAuthMgr = new IsbAuthMgrFromAppletPacketAuthMode();
		return _IsbAuthMgr;
	}

	/**
	 *  ISB起動時 クライアント問い合わせ
	 */
	public boolean checkAuthClient(
			         String sProtocol,
					 String sSrcIp,
					 String sDstIp,
					 String sDstPort, 
					 boolean bCheck ) throws Exception {
		try {
			// パラメータチェック
			if ( sSrcIp == null || sSrcIp.equals("") )
				return false;
			if ( sProtocol == null || sProtocol.equals("") )
				return false;
			if ( sDstIp == null || sDstIp.equals("") )
				return false;
			if ( sDstPort == null || sDstPort.equals("") )
				return false;
			
			IsbSocketMgr isbSocketMgr = IsbSocketMgr.getInstance();
			IsbUserSocketInfo isbUserSocketInfo = isbSocketMgr.getUserSocketInfo(sSrcIp);

			// 雛型データ取得確認
			if ( isbUserSocketInfo == null ) {
				if ( LOGGER_INFO )
					logger.info("checkAuthClient requested ip is unregistered : " + sSrcIp);
				return false;
			}

			// Exceeding the maximum login time deletes the entry, so later packets from this IP
			// fail as unregistered until it registers again.
			if ( isMaxLoginTimeOutOver(sSrcIp, isbUserSocketInfo.getLoginTime()) ) {
				isbSocketMgr.deleteUserSocketInfo(
						sSrcIp,
						IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_MAX_LOGIN_TIME_OVER));
				if ( LOGGER_INFO )
					logger.info("MaxLoginTimeOutOver : " + sSrcIp);
				return false;
			}

			// アプレットの状態確認
			IsbUserState isbUserState = isbUserSocketInfo.getIsbUserState();
			// USE is the state IsbAuthMgrFromAppletAuthMode sets after a successful secret check.
			// Any other state is refused here and the entry is kept.
			if ( isbUserState.getUserState() != IsbUserState.USER_STATE_USE ) {
				if ( LOGGER_INFO )
					logger.info("UserState isn't USER_STATE_USE : " + sSrcIp);
				return false;
			}
			
			// *****************************************
			// ISB読み込みチェック ISBの通信のためREAD
			// *****************************************
			if ( !isIsbServiceListReading() ) {
				return false;
			}

			// サービスリスト範囲チェック
			if ( isRangeIsbServiceList(isbUserSocketInfo, sProtocol, sSrcIp, sDstIp, sDstPort) ) {
				return true;
			} else {
				return false;
			}
			
			// 例外発生
		} catch(Exception ex) {
			logger.error("checkAuthClient Error:" + ex.getMessage());
			return false;
		}
    }

}// end of calss IsbAuthMgrFromAppletPacketAuthMode
