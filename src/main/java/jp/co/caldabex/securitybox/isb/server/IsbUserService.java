/*
 * Holds one parsed SCL entry (protocol, address, and a single port or inclusive port range) and
 * tests whether a requested connection falls within it.
 */
package jp.co.caldabex.securitybox.isb.server;

/**
 * クライアントPCが利用するサービス情報を保持します。
 */
public class IsbUserService {

    /**
     * 利用可能プロトコル
     */
    public String sProto = null;
    /**
     * 利用可能IPアドレス
     */
    public String sIP = null;
    /**
     * 利用可能開始ポート番号
     */
    public int iStartPort = -1;
    /**
     * 利用可能終了ポート番号
     */
    public int iEndPort = -1;
    /**
     * 単一ポート
     */
    public boolean isSinglePort = true;

    /**
     * 指定した通信先が利用可能かどうかをチェックします。
     * 
     * @param sCheckProtocol
     *            チェック対象プロトコル
     * @param sCheckIP
     *            チェック対象IPアドレス
     * @param iCheckPort
     *            チェック対象ポート
     * @return 利用可能な場合はtrue、それ以外はfalse
     */
    public boolean isMatch(String sCheckProtocol, String sCheckIP, int iCheckPort) {
        // A null protocol or address skips that check, but the port is always checked. A port of 0
        // or below always returns false. For range 1000 to 2000, port 2000 matches and port 2001
        // does not.
        if (sCheckProtocol != null) {
            if (!sCheckProtocol.equals(sProto)) {
                return false;
            }
        }
        if (sCheckIP != null) {
            if (!sCheckIP.equals(sIP)) {
                return false;
            }
        }
        if (iCheckPort > 0) {
            // In single-port mode only iStartPort is compared, and iEndPort stays ignored at its
            // default of -1.
            if (isSinglePort) {
                if (iStartPort == iCheckPort) {
                    return true;
                } else {
                    return false;
                }

            } else {
                // ポート範囲で判定
                if ((iStartPort <= iCheckPort) && (iCheckPort <= iEndPort)) {
                    return true;
                } else {
                    return false;
                }
            }

        } else {
            return false;
        }
    }

    /**
     * isSinglePort is not printed, so a single port shows as iEndPort=-1.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("sProto=").append(sProto);
        sb.append(",sIP=").append(sIP);
        sb.append(",iStartPort=").append(iStartPort);
        sb.append(",iEndPort=").append(iEndPort);
        return sb.toString();
    }
}
