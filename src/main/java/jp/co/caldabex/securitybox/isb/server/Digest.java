/*
 * Defines a message digest: bytes go in through either update, doFinal writes the hash into a
 * buffer at an offset, and reset starts over.
 */
package jp.co.caldabex.securitybox.isb.server;

/**
 *  メッセージダイジェストのインターフェース
 */
public interface Digest {
	    
	    String getAlgorithmName();

	    int getDigestSize();

	    void update(
	        byte    in);

	    void update(
	        byte[]  in,
	        int     inOff,
	        int     len);

	    int doFinal(
	        byte[]  out,
	        int     outOff);

	    void reset();
}
