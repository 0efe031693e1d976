/*
 * Runs IsbMain with the "noauth" settings, where relay decisions use the service lists and the
 * applet login alone. Alive checks still send challenges and log the user out after too many
 * errors. Each test registers its own address and drives the applet side by hand with readBlock
 * and writeBlock.
 */
package jp.co.caldabex.securitybox.isb.server;

import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** IsbMain in server mode without client authentication: relay by the lists alone, alive checks by IsbAuthMgrSeizonAuthMode */
public class IsbServerNoClientAuthTest {

    @BeforeClass
    public static void start() throws Exception {
        startIsbMain("noauth");
    }

    @Test
    public void relayNeedsAppletLoginButNoChallenge() throws Exception {
        String sIp = "127.0.0.51";
        register(sIp, "isbuser", 1, "5151");
        String sRelay = "tcp," + sIp + ",5000,127.0.0.1,8080";
        // Refused before the applet has logged in.
        assertNull(sendLine(sIp, IsbConfig.getRelayAuthPort(), sRelay));
        // the applet logs in and never answers: the relay does not ask it
        Socket applet = appletLogin(sIp, keyLine("isbuser", "5151"), "5151");
        // Accepted once the applet has logged in, even though nobody answers challenges on that
        // socket.
        assertEquals("OK", sendLine(sIp, IsbConfig.getRelayAuthPort(), sRelay));
        // Port 8081 is outside the service lists, so it is refused.
        assertNull(sendLine(sIp, IsbConfig.getRelayAuthPort(), "tcp," + sIp + ",5000,127.0.0.1,8081"));
        applet.close();
    }

    @Test
    public void aliveCheckLogsOutOnWrongAnswer() throws Exception {
        final String sIp = "127.0.0.52";
        register(sIp, "isbuser", 1, "5252");
        String sKey = keyLine("isbuser", "5252");
        // Only the handshake is done here; the challenges that follow are handled by hand.
        Socket applet = appletHandshake(sIp, IsbConfig.getAppletPort(), sKey, "5252");
        String sChallenge = new IsbCrypt().decrypt(sKey, readBlock(applet));
        // A right answer is the challenge with the secret appended.
        writeBlock(applet, new IsbCrypt().crypt(sKey, sChallenge + SECRET));
        // The next alive check arrives with a challenge of the same length as the first.
        assertEquals(sChallenge.length(), new IsbCrypt().decrypt(sKey, readBlock(applet)).length());
        // A wrong answer then causes the logout.
        writeBlock(applet, new IsbCrypt().crypt(sKey, "wrong"));
        waitUntil(unregistered(sIp));
        waitForAccessLog(sIp + ",ISB_LOGOUT,LOGOUT,invalid response from user");
    }

    @Test
    public void aliveCheckCountsWrongAnswersAfterATimeout() throws Exception {
        String sIp = "127.0.0.53";
        register(sIp, "isbuser", 1, "5353");
        String sKey = keyLine("isbuser", "5353");
        Socket applet = appletHandshake(sIp, IsbConfig.getAppletPort(), sKey, "5353");
        // Waits without a limit, so the server's own receive timeout runs out first.
        applet.setSoTimeout(0);
        readBlock(applet);   // the first challenge times out (AUTH_MAX_ERR_COUNT=1)
        readBlock(applet);   // the next is answered wrongly: the second error
        // With AUTH_MAX_ERR_COUNT 1, the timeout is the first error and this wrong answer is the
        // second, which logs the user out.
        writeBlock(applet, new IsbCrypt().crypt(sKey, "wrong"));
        waitUntil(unregistered(sIp));
        waitForAccessLog(sIp + ",ISB_LOGOUT,LOGOUT,invalid response from user");
    }
}
