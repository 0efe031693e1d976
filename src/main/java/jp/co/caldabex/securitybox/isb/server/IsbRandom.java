/*
 * Produces 16-digit decimal strings from SecureRandom output, for one-time session ids and
 * challenge codes. Both public methods share one generator and the same formatting.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.security.SecureRandom;
import java.text.DecimalFormat;


public class IsbRandom {
	private static SecureRandom rng = new SecureRandom();

	private static long getRandom() {
		byte[] b = new byte[8];
		rng.nextBytes(b);

		// Folds eight random bytes into a long by repeated multiply-by-256-and-add. Because Java
		// bytes are signed, each step may also subtract.
		long ret = b[0];
		ret = ret * 256 + b[1];
		ret = ret * 256 + b[2];
		ret = ret * 256 + b[3];
		ret = ret * 256 + b[4];
		ret = ret * 256 + b[5];
		ret = ret * 256 + b[6];
		ret = ret * 256 + b[7];

		return ret;
	}
	public static synchronized String getOnetimeSessionId() throws Exception{
		long lSesId;
		long lRandom1 = getRandom();
		lSesId = Math.abs(lRandom1);

		DecimalFormat nf = new DecimalFormat("0000000000000000");
		nf.setMinimumIntegerDigits(16);
		// With both limits at 16, shorter values are zero-padded and longer ones keep only their
		// low 16 digits. A 19-digit value loses its top three.
		nf.setMaximumIntegerDigits(16);
		return nf.format(lSesId);
	}

	public static synchronized String getOnetimeChallengeCode() throws Exception{
		long lRandom1 = getRandom();
		long lChallenge = Math.abs(lRandom1);

		DecimalFormat nf = new DecimalFormat("0000000000000000");
		nf.setMinimumIntegerDigits(16);
		nf.setMaximumIntegerDigits(16);
		return nf.format(lChallenge);
	}
}
