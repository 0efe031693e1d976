/*
 * Drives IsbMain started with the "client" test settings through the helpers in IsbTestSupport. A
 * user is registered as the servlet would register them and begins in LOGIN. The applet then
 * proves itself by sending its encrypted session id, which moves the user to USE. Relay requests
 * are accepted only in USE, and an idle user drops to NOUSE and is then logged out. The server and
 * the IsbSocketMgr singleton are shared by all tests, so each test uses its own loopback address.
 */
package jp.co.caldabex.securitybox.isb.server;

import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** IsbMain in client mode: the applet reports itself, users go LOGIN -> USE -> NOUSE -> LOGOUT */
public class IsbClientModeTest {

    /**
     * Runs once for the class, so registrations from one test stay in the shared manager while the
     * others run.
     */
    @BeforeClass
    public static void start() throws Exception {
        startIsbMain("client");
    }

    /** what the applet sends over TCP: its encrypted session id; the server answers OK or NG */
    private static String appletCheck(String sIp, String sEncrypted) throws Exception {
        // connect binds the local end to sIp, so the server sees the connection as coming from
        // that user's address.
        Socket sock = connect(sIp, IsbConfig.getAppletPort());
        try {
            // The bytes go raw, without the length prefix that writeBlock adds in the server-mode
            // tests.
            sock.getOutputStream().write(sEncrypted.getBytes());
            InputStream in = sock.getInputStream();
            byte[] byReply = new byte[2];
            // Expects exactly two bytes ("OK" or "NG") in a single read; a reply split across
            // reads fails here.
            assertEquals(2, in.read(byReply));
            return new String(byReply);
        } finally {
            sock.close();
        }
    }

    private static int state(String sIp) {
        // Assumes sIp is registered: getUserSocketInfo gives null for an unknown address, which is
        // what isRegistered tests for.
        return IsbSocketMgr.getInstance().getUserSocketInfo(sIp).getIsbUserState().getUserState();
    }

    @Test
    public void listenersAcceptConnections() throws Exception {
        assertListenersAccept();
    }

    @Test
    public void appletCheckOpensRelayUntilIdleLogout() throws Exception {
        final String sIp = "127.0.0.31";
        assertEquals("OK,ISB_STANDARD", register(sIp, "isbuser", 1, "3131"));
        String sRelay = "tcp," + sIp + ",5000,127.0.0.1,8080";
        assertEquals(IsbUserState.USER_STATE_LOGIN, state(sIp));
        // Refused while the user is still in LOGIN, before any applet check.
        assertNull(sendLine(sIp, IsbConfig.getRelayAuthPort(), sRelay));

        // The plaintext is the registered session id "3131", encrypted with the key line derived
        // from the ID and session.
        assertEquals("OK", appletCheck(sIp, new IsbCrypt().crypt(keyLine("isbuser", "3131"), "3131")));
        assertEquals(IsbUserState.USER_STATE_USE, state(sIp));
        waitForAccessLog(",isbuser,1," + sIp + ",ISB_LOGIN,APPLET_LOGIN_FINISH,");
        assertEquals("OK", sendLine(sIp, IsbConfig.getRelayAuthPort(), sRelay));
        // Even in USE, a destination that is in neither service list is refused.
        assertNull(sendLine(sIp, IsbConfig.getRelayAuthPort(), "tcp," + sIp + ",5000,127.0.2.1,80"));

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return state(sIp) == IsbUserState.USER_STATE_NOUSE;
            }
        });
        // Once the user is in NOUSE, the same relay that succeeded earlier is refused again.
        assertNull(sendLine(sIp, IsbConfig.getRelayAuthPort(), sRelay));
        waitUntil(unregistered(sIp));
        waitForAccessLog(sIp + ",ISB_LOGOUT,LOGOUT,no response from user");
    }

    @Test
    public void appletCheckWithWrongSessionIsRefused() throws Exception {
        String sIp = "127.0.0.32";
        register(sIp, "isbuser", 1, "3232");
        // Encrypts "0000" instead of the registered "3232": the server answers NG and drops the
        // registration at once.
        assertEquals("NG", appletCheck(sIp, new IsbCrypt().crypt(keyLine("isbuser", "3232"), "0000")));
        assertEquals(false, isRegistered(sIp));
        waitForAccessLog(sIp + ",ISB_LOGOUT,LOGOUT,invalid user data");
        // An address that was never registered also gets NG, even for input that does not decrypt.
        assertEquals("NG", appletCheck("127.0.0.33", "00"));
    }

    @Test
    public void udpAppletCheck() throws Exception {
        String sIp = "127.0.0.34";
        register(sIp, "isbuser", 1, "3434");
        // Starts the UDP listener from the test itself, on the same port number as the TCP applet
        // port.
        new IsbAppletAuthServer().start();
        // Binds to sIp with port 0, so the datagram's source address identifies the user and a
        // free local port is used.
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(sIp), 0));
        try {
            udp.setSoTimeout(10000);
            byte[] bySend = new IsbCrypt().crypt(keyLine("isbuser", "3434"), "3434").getBytes();
            udp.send(new DatagramPacket(bySend, bySend.length, InetAddress.getByName("127.0.0.1"), IsbConfig.getAppletPort()));
            // A 16-byte buffer is enough for the two-byte reply; anything longer would be cut off.
            DatagramPacket reply = new DatagramPacket(new byte[16], 16);
            udp.receive(reply);
            assertEquals("OK", new String(reply.getData(), 0, reply.getLength()));
            assertEquals(IsbUserState.USER_STATE_USE, state(sIp));
        } finally {
            udp.close();
        }
    }
}
