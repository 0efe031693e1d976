/*
 * Reversible scrambling and hashing of text: crypt XORs the text's UTF-8 bytes with the key line's
 * bytes, repeated as needed, and writes the result as lowercase hex. decrypt parses that hex and
 * applies the same XOR, so the same key line restores the text. getHash hex-encodes a digest of
 * the UTF-8 text.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.security.MessageDigest;

/**
 * ISB サーバーとアプレット間の暗号/復号クラス
 * テキストのバイト列と鍵ライン(keyLine)のバイト列の排他的論理和を16進文字列で表す。
 * crypt と decrypt は同じ鍵ラインで互いに逆変換となる。
 */
public class IsbCrypt {

    private static final String UTF8 = "UTF-8";

    /**
     * 暗号化
     * @param sKeyLine 鍵ライン
     * @param sText 平文
     * @return 暗号文(16進文字列)
     */
    public String crypt(String sKeyLine, String sText) throws Exception {
        // Example: key "k" (0x6B) and text "A" (0x41) give 0x2A, so "2a"; decrypt("k", "2a")
        // returns "A".
        return toHex(xor(sText.getBytes(UTF8), sKeyLine.getBytes(UTF8)));
    }

    /**
     * 復号
     * @param sKeyLine 鍵ライン
     * @param sText 暗号文(16進文字列)
     * @return 平文
     */
    public String decrypt(String sKeyLine, String sText) throws Exception {
        String sHex = sText.trim();
        // An odd-length string loses its last character here, and a non-hex pair makes parseInt
        // throw.
        byte[] byData = new byte[sHex.length() / 2];
        for (int i = 0; i < byData.length; i++) {
            byData[i] = (byte) Integer.parseInt(sHex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(xor(byData, sKeyLine.getBytes(UTF8)), UTF8);
    }

    /**
     * ハッシュ値を16進文字列で返す
     * @param sMethod アルゴリズム名(IsbConfig.getCryptMethod())
     * @param sText 対象文字列
     */
    public static String getHash(String sMethod, String sText) throws Exception {
        return toHex(MessageDigest.getInstance(sMethod).digest(sText.getBytes(UTF8)));
    }

    private static byte[] xor(byte[] byData, byte[] byKey) {
        byte[] byRet = new byte[byData.length];
        for (int i = 0; i < byData.length; i++) {
            // The key index wraps around, so an empty key throws ArithmeticException unless the
            // data is empty too.
            byRet[i] = (byte) (byData[i] ^ byKey[i % byKey.length]);
        }
        return byRet;
    }

    private static String toHex(byte[] byData) {
        StringBuffer sb = new StringBuffer(byData.length * 2);
        for (int i = 0; i < byData.length; i++) {
            // The mask removes the sign bits that >> copies in, so byte 0xE3 gives "e", not a
            // negative digit.
            sb.append(Character.forDigit((byData[i] >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(byData[i] & 0x0F, 16));
        }
        return sb.toString();
    }
}
