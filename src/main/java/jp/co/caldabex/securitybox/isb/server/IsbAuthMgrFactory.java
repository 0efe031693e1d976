/*
 * Picks the IsbAuthMgrInterface implementation for a check kind. It branches first on whether the
 * alive-check source is configured as "server" (case-insensitive), then on the kind. Callers get
 * null for an unknown kind, and in both branches for Seizon when client authentication is off.
 */
package jp.co.caldabex.securitybox.isb.server;

/**
 * IsbAuthMgr のファクトリーメソッドクラス
 */
public class IsbAuthMgrFactory {

	/**
	 *  クライアント認証を行うか
	 */
	private static final boolean bClientAuth = IsbConfig.isClientAuth();

	/**
	 * 認証マネージャのインスタンス種別
	 */
	public static final int isbAuthMgrInstance_AppletLogin = 0;
	public static final int isbAuthMgrInstance_Packet = 1;
	public static final int isbAuthMgrInstance_Seizon = 2;

	/**
	 * ISB認証関連のクラスインスタンス取得
	 *
	 */
	public static
	IsbAuthMgrInterface getIsbAuthMgrInstance(int instanceType) {
		IsbAuthMgrInterface isbAuthMgrInterface = null;

		if ( "server".equals(IsbConfig.getFromAlivecheck().toLowerCase()) ) {
			if ( instanceType == isbAuthMgrInstance_Packet ) {
				// bClientAuth was read once when the class loaded, so later changes to the setting
				// are not seen here.
				if ( bClientAuth ) {
					isbAuthMgrInterface = IsbAuthMgr.getInstance();
				} else {
					isbAuthMgrInterface = IsbAuthMgrPacketAuthMode.getInstance();
				}
			} else if ( instanceType == isbAuthMgrInstance_Seizon ) {
				if ( bClientAuth ) {
					isbAuthMgrInterface = IsbAuthMgr.getInstance();
				}
			} else if ( instanceType == isbAuthMgrInstance_AppletLogin ) {
				isbAuthMgrInterface = IsbAuthMgrAppletLogin.getInstance();
			}
		} else {
			if ( instanceType == isbAuthMgrInstance_Packet ) {
				isbAuthMgrInterface = IsbAuthMgrFromAppletPacketAuthMode.getInstance();
			} else if ( instanceType == isbAuthMgrInstance_Seizon ) {
				if ( bClientAuth ) {
					// Unlike the other branches, this creates a new object on every call, so each
					// caller gets its own receive-data field.
					isbAuthMgrInterface = new IsbAuthMgrFromAppletAuthMode();
				}
			} else if ( instanceType == isbAuthMgrInstance_AppletLogin ) {
				isbAuthMgrInterface = IsbAppletUseStateCheckMode.getInstance();
			}
		}
		return isbAuthMgrInterface;
	}
}
