package jp.co.caldabex.securitybox.isb.server;

/**
 *
 * <p>クライアントのユーザー情報を保持するクラスです。</p>
 *
 *
 */
public class IsbKeep {

    /** ログインIDを保持する変数です。 */
    public String sLoginId = null;

    /** ユーザーに割り当てられているサービス情報を保持する変数です。 */
    public String sServiceListName = null;

    /** 最終OnLine状態(ログイン又はアプレットのalivecheckの)時刻を保持する変数です。 */
    public String sLastDT = null;

    /** パスワード有効期限を保持する変数です。 */
    public long sPswdterm = 0;

    /** ロック解除時刻を保持する変数です。 */
    public String sDateLock = null;

}
