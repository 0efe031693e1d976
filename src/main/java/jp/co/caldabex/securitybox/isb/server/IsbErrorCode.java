package jp.co.caldabex.securitybox.isb.server;

import java.util.StringTokenizer;
import java.util.Vector;

import jp.co.caldabex.nanako.util.MessageBundle;

/**
 * ISB エラーコードから画面表示用メッセージを取得するクラス
 * メッセージは isb_errormsg.properties の「コード」(見出し)と「コード_DETAIL」(詳細、改行区切り)
 */
public class IsbErrorCode {

    /**
     * @param sCode エラーコード
     * @param bundle メッセージバンドル
     * @return 見出し、詳細行の順の Vector
     */
    public static Vector getErrorMsg(String sCode, MessageBundle bundle) {
        Vector vMsg = new Vector();
        vMsg.add(bundle.getMessage(sCode));
        StringTokenizer st = new StringTokenizer(bundle.getMessage(sCode + "_DETAIL"), "\n");
        while (st.hasMoreTokens()) {
            vMsg.add(st.nextToken());
        }
        return vMsg;
    }
}
