/*
 * Exercises IsbMain with the "fast" server-mode settings, where client authentication is on.
 * Registration arrives from the servlet's host. The applet then logs in on the applet port with
 * length-prefixed encrypted blocks, and a background thread answers the server's challenges.
 * Logout uses the logout port. The tests also cover the login timeout, the relay decisions and the
 * NWAPI reflect line. The server is started once, and each test uses its own loopback source
 * address so that users do not collide.
 */
package jp.co.caldabex.securitybox.isb.server;

import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** IsbMain in server mode, with client authentication (the shipped mode), short times */
public class IsbServerModeTest {

    @BeforeClass
    public static void start() throws Exception {
        startIsbMain("fast");
    }

    @Test
    public void listenersAcceptConnections() throws Exception {
        assertListenersAccept();
    }

    @Test
    public void registrationRepliesAndLogs() throws Exception {
        // Group 1 is answered with ISB_STANDARD, and the access log records the servlet login.
        assertEquals("OK,ISB_STANDARD", register("127.0.0.11", "isbuser", 1, "1111"));
        waitForAccessLog(",isbuser,1,127.0.0.11,ISB_LOGIN,SERVLET_LOGIN_FINISH,");
        // Group 2 is refused with an error code and leaves no registration behind.
        assertEquals("ISB_EC_ACCESSGROUP_INVALID", register("127.0.0.12", "webuser", 2, "1212"));
        assertFalse(isRegistered("127.0.0.12"));
        // An unknown user and a line without the secret field (next line) both get no reply line.
        assertNull(register("127.0.0.13", "nobody", 1, "1313"));
        assertNull(sendLine("127.0.0.1", IsbConfig.getServletPort(), "127.0.0.14,isbuser,1,1414"));
        // only the servlet's host (SERVLET_HOST) may register
        assertNull(sendLine("127.0.0.15", IsbConfig.getServletPort(), "127.0.0.15,isbuser,1,1515," + SECRET));
        assertFalse(isRegistered("127.0.0.13"));
        assertFalse(isRegistered("127.0.0.14"));
        assertFalse(isRegistered("127.0.0.15"));
    }

    @Test
    public void appletLoginAnswersChallengesThenLogsOut() throws Exception {
        String sIp = "127.0.0.21";
        assertEquals("OK,ISB_STANDARD", register(sIp, "isbuser", 1, "2121"));
        String sKey = keyLine("isbuser", "2121");
        // answerChallenges keeps answering on a daemon thread until the server closes the socket.
        answerChallenges(appletLogin(sIp, sKey, "2121"), sKey, true);
        waitForAccessLog(",isbuser,1," + sIp + ",ISB_LOGIN,APPLET_LOGIN_FINISH,");
        // past the login timeout and several alive checks, the user is still there
        Thread.sleep(IsbConfig.getUserLoginTimeout() + 2 * IsbConfig.getUserCheckInterval() + 500);
        // The user is still registered because the applet kept answering the alive checks.
        assertTrue(isRegistered(sIp));

        // Logging out is the same handshake on the logout port; closing the socket afterwards
        // completes it.
        appletHandshake(sIp, IsbConfig.getAppletLogoutPort(), sKey, "2121").close();
        waitUntil(unregistered(sIp));
        waitForAccessLog(",isbuser,1," + sIp + ",ISB_LOGOUT,GOOD_LOGOUT,user socket closed");
    }

    @Test
    public void wrongChallengeAnswerLogsOut() throws Exception {
        String sIp = "127.0.0.22";
        register(sIp, "isbuser", 1, "2222");
        String sKey = keyLine("isbuser", "2222");
        // With bRight false, the thread echoes the challenge without the secret, which the server
        // treats as a wrong answer.
        answerChallenges(appletLogin(sIp, sKey, "2222"), sKey, false);
        // the relay challenges the applet too
        assertNull(sendLine(sIp, IsbConfig.getRelayAuthPort(), "tcp," + sIp + ",5000,127.0.0.1,8080"));
        waitUntil(unregistered(sIp));
        waitForAccessLog(sIp + ",ISB_LOGOUT,LOGOUT,invalid response from user");
    }

    @Test
    public void appletLoginWithWrongSessionIsClosed() throws Exception {
        String sIp = "127.0.0.23";
        register(sIp, "isbuser", 1, "2323");
        Socket sock = connect(sIp, IsbConfig.getAppletPort());
        // The session id "9999" does not match the registered "2323".
        writeBlock(sock, new IsbCrypt().crypt(keyLine("isbuser", "2323"), "9999"));
        // The server closes without a reply, so the read sees end of stream.
        assertEquals(-1, sock.getInputStream().read());
        // The user stays registered but no applet socket is kept; this call would fail if the
        // registration had been dropped.
        assertNull(IsbSocketMgr.getInstance().getUserSocketInfo(sIp).getUserSocket());
    }

    @Test
    public void userWithoutAppletTimesOut() throws Exception {
        String sIp = "127.0.0.25";
        // No applet login follows, so USER_LOGIN_TIMEOUT removes the user.
        register(sIp, "isbuser", 1, "2525");
        assertTrue(isRegistered(sIp));
        waitUntil(unregistered(sIp));
        waitForAccessLog(sIp + ",ISB_LOGOUT,LOGOUT,applet login timeout");
    }

    @Test
    public void relayDecidesByServiceListsAndChallenge() throws Exception {
        String sIp = "127.0.0.26";
        register(sIp, "isbuser", 1, "2626");
        String sKey = keyLine("isbuser", "2626");
        answerChallenges(appletLogin(sIp, sKey, "2626"), sKey, true);
        int iRelay = IsbConfig.getRelayAuthPort();
        // before the service lists are read nothing is a service; wait for the file check thread
        Thread.sleep(500);
        assertEquals("OK", sendLine(sIp, iRelay, "tcp," + sIp + ",5000,127.0.0.1,8080"));     // service IP, single port
        assertEquals("OK", sendLine(sIp, iRelay, "tcp," + sIp + ",5000,127.0.1.10,8100"));    // service subnet, port range
        assertNull(sendLine(sIp, iRelay, "tcp," + sIp + ",5000,127.0.1.10,8101"));            // past the range
        assertNull(sendLine(sIp, iRelay, "udp," + sIp + ",5000,127.0.0.1,8080"));             // other protocol
        assertNull(sendLine(sIp, iRelay, "tcp," + sIp + ",5000,127.0.2.1,80"));               // outside, no internet
        assertNull(sendLine(sIp, iRelay, "tcp,127.0.0.99,5000,127.0.0.1,8080"));              // unregistered source
        assertNull(sendLine(sIp, iRelay, "tcp," + sIp + ",127.0.0.1,8080"));                  // format error

        String sNetIp = "127.0.0.27";
        // Group 3 is answered with ISB_INTERNET and may relay outside the service lists.
        assertEquals("OK,ISB_INTERNET", register(sNetIp, "netuser", 3, "2727"));
        // Even an internet user is refused until the applet has logged in.
        assertNull(sendLine(sNetIp, iRelay, "tcp," + sNetIp + ",5000,127.0.2.1,80"));         // no applet yet
        String sNetKey = keyLine("netuser", "2727");
        answerChallenges(appletLogin(sNetIp, sNetKey, "2727"), sNetKey, true);
        assertEquals("OK", sendLine(sNetIp, iRelay, "tcp," + sNetIp + ",5000,127.0.2.1,80")); // internet allowed
        assertNull(sendLine(sNetIp, iRelay, "tcp," + sNetIp + ",5000,127.0.0.1,8080"));       // service not in its SCL
    }

    @Test
    public void reflectApiLineSetsPrimaryStopFlag() throws Exception {
        // Captures only what the data manager logs from here on.
        StringWriter log = captureLog("jp.co.caldabex.nanako.api.data.NWAPI_DataManager");
        sendLine("127.0.0.1", IsbConfig.getNwApiRestPort(), "NWAPI2.REFLECTAPI=ON");
        sendLine("127.0.0.2", IsbConfig.getNwApiRestPort(), "NWAPI2.REFLECTAPI=OFF");   // not the servlet's host
        sendLine("127.0.0.1", IsbConfig.getNwApiRestPort(), "NWAPI2.REFLECTAPI=OFF");
        waitForLog(log, ".*flag: ON.*flag: OFF.*");
        assertFalse(log.toString().matches("(?s).*flag: OFF.*flag: OFF.*"));
    }
}
