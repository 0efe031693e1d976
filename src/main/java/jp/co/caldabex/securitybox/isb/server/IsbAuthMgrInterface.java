package jp.co.caldabex.securitybox.isb.server;

/**
 * クライアント認証チェックインタフェース
 *
 */
public interface IsbAuthMgrInterface {

	/**
	 * クライアント認証チェック
	 * 
	 * @param sProtocol : プロトコル
	 * @param sSrcIp    : 送信元アドレス
	 * @param sDstIp    : 宛先アドレス
	 * @param sDstPort  : 宛先ポート
	 * @param bCheck    : チェックフラグ
	 */
	boolean checkAuthClient( 
			String sProtocol, 
			String sSrcIp, 
			String sDstIp, 
			String sDstPort,
			boolean bCheck ) throws Exception;
}
