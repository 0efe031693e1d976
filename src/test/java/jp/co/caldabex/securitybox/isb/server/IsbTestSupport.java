package jp.co.caldabex.securitybox.isb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Permission;
import java.util.Locale;
import java.util.concurrent.Callable;

import jp.co.caldabex.nanako.api.LogManager;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * Runs the ISB server as IsbMain does and talks to it as the login servlet, the applet and ISBR do.
 * A test picks its settings with a locale: ResourceBundle "isb" then reads isb_LOCALE.properties
 * (src/test/resources) over the shipped isb.properties.
 */
class IsbTestSupport {

    /**
     * Sent as the last field of a registration and appended to every right challenge answer.
     */
    static final String SECRET = "isbsecret";
    /**
     * Byte length of the access log when IsbMain was last started. Lines before it, from earlier
     * runs, are ignored.
     */
    private static long lAccessLogStart;

    /** starts IsbMain with the settings of the given test locale and waits for its listeners */
    static Thread startIsbMain(String sLocale) throws Exception {
        Thread main = runIsbMain(sLocale);
        // Only these two ports are polled. waitUntil fails the test if they are not up within 15
        // s.
        waitForPort(IsbConfig.getServletPort());
        waitForPort(IsbConfig.getAppletLogoutPort());
        return main;
    }

    /** runs IsbMain in a thread of its own with the settings of the given test locale */
    static Thread runIsbMain(String sLocale) {
        // The default locale is JVM-wide, so the server's IsbConfig calls and the test's calls
        // both read this locale's file.
        Locale.setDefault(new Locale(sLocale));
        // Taken before the server starts, so none of its lines fall before this offset.
        lAccessLogStart = new File(LogManager.ACCESS_LOG_FILE).length();
        Thread main = new Thread() {
            public void run() {
                IsbMain.main(new String[0]);
            }
        };
        // A daemon thread, so a server that never returns does not keep the JVM alive after the
        // tests.
        main.setDaemon(true);
        main.start();
        return main;
    }

    /** IsbMain ends with System.exit: from now on the exit is refused and its status noted */
    static int[] trapExit() {
        final int[] exitStatus = { 0 };
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, so only exits are affected.
            public void checkPermission(Permission perm) {
            }
            public void checkExit(int iStatus) {
                exitStatus[0] = iStatus;
                // Throwing stops the exit. A one-element array carries the status out of the
                // anonymous class.
                throw new SecurityException("exit " + iStatus);
            }
        });
        return exitStatus;
    }

    static void waitForPort(final int iPort) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    new Socket("127.0.0.1", iPort).close();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        });
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 15 s, then fails the test.
        long lEnd = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > lEnd) {
                fail("condition not met in time");
            }
            Thread.sleep(100);
        }
    }

    static Socket connect(String sSrcIp, int iPort) throws IOException {
        Socket sock = new Socket();
        // Binding the source address makes the server see the client as sSrcIp. Every 127.x
        // address must be local, as on Linux.
        sock.bind(new InetSocketAddress(InetAddress.getByName(sSrcIp), 0));
        sock.connect(new InetSocketAddress("127.0.0.1", iPort));
        // A 10 s read timeout makes a missing reply fail instead of hanging.
        sock.setSoTimeout(10000);
        return sock;
    }

    /** sends one line from sSrcIp; the reply line, or null when the server closes without one */
    static String sendLine(String sSrcIp, int iPort, String sLine) throws IOException {
        Socket sock = connect(sSrcIp, iPort);
        try {
            Writer wr = new OutputStreamWriter(sock.getOutputStream());
            wr.write(sLine + "\n");
            wr.flush();
            // readLine returns null at end of stream. A read timeout is caught below, so null
            // means either no reply or no reply within 10 s.
            return new BufferedReader(new InputStreamReader(sock.getInputStream())).readLine();
        } catch (IOException e) {
            // Only I/O after the connect becomes null. A refused connect still throws.
            return null;
        } finally {
            sock.close();
        }
    }

    /** registers a user the way IsbServlet does, from the servlet's host */
    static String register(String sIp, String sId, int iGroup, String sSessionId) throws IOException {
        // Field order: user IP, ID, group, session id, secret.
        return sendLine("127.0.0.1", IsbConfig.getServletPort(), sIp + "," + sId + "," + iGroup + "," + sSessionId + "," + SECRET);
    }

    /** the key line that the applet derives, as IsbServletLoginThread does */
    static String keyLine(String sId, String sSessionId) throws Exception {
        String sKeyLine = sId + "," + sSessionId + "," + SECRET;
        // One hash may be shorter than the key line. For example, a 32-character hash of a
        // 40-character line gets a hash of the line from index 32 appended, giving 64 characters.
        StringBuffer sb = new StringBuffer(IsbCrypt.getHash(IsbConfig.getCryptMethod(), sKeyLine));
        while (sb.length() < sKeyLine.length()) {
            sb.append(IsbCrypt.getHash(IsbConfig.getCryptMethod(), sKeyLine.substring(sb.length())));
        }
        return sb.toString();
    }

    static void writeBlock(Socket sock, String sData) throws IOException {
        DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
        // The 4-byte big-endian prefix counts bytes in the default charset, not characters.
        dos.writeInt(sData.getBytes().length);
        dos.write(sData.getBytes());
        dos.flush();
    }

    static String readBlock(Socket sock) throws IOException {
        DataInputStream dis = new DataInputStream(sock.getInputStream());
        // readFully blocks until the whole block arrives. A negative length throws.
        byte[] byData = new byte[dis.readInt()];
        dis.readFully(byData);
        return new String(byData);
    }

    /** the applet's login (or logout) handshake: the session id goes encrypted, an encrypted OK comes back */
    static Socket appletHandshake(String sIp, int iPort, String sKeyLine, String sSessionId) throws Exception {
        Socket sock = connect(sIp, iPort);
        writeBlock(sock, new IsbCrypt().crypt(sKeyLine, sSessionId));
        assertEquals("OK", new IsbCrypt().decrypt(sKeyLine, readBlock(sock)));
        return sock;
    }

    /** the applet's login; returns once the server has kept the applet socket (it logs that after answering) */
    static Socket appletLogin(String sIp, String sKeyLine, String sSessionId) throws Exception {
        Socket sock = appletHandshake(sIp, IsbConfig.getAppletPort(), sKeyLine, sSessionId);
        // The server logs this only after answering OK. Waiting for the log keeps a following
        // relay check from racing the server.
        waitForAccessLog("," + sIp + ",ISB_LOGIN,APPLET_LOGIN_FINISH,");
        return sock;
    }

    /** the applet side of the server's challenges: answers challenge + secret, or a wrong answer */
    static Thread answerChallenges(final Socket sock, final String sKeyLine, final boolean bRight) {
        Thread th = new Thread() {
            public void run() {
                try {
                    IsbCrypt crypt = new IsbCrypt();
                    // No timeout, so the thread waits for challenges until the server closes the
                    // socket.
                    sock.setSoTimeout(0);
                    while (true) {
                        String sChallenge = crypt.decrypt(sKeyLine, readBlock(sock));
                        // A wrong answer simply echoes the challenge.
                        writeBlock(sock, crypt.crypt(sKeyLine, bRight ? sChallenge + SECRET : sChallenge));
                    }
                } catch (Exception e) {
                    // the server closed the applet socket
                }
            }
        };
        th.setDaemon(true);
        th.start();
        return th;
    }

    /** what the named logger logs from now on */
    static StringWriter captureLog(String sLoggerName) {
        StringWriter log = new StringWriter();
        // The appender is never removed, so it keeps collecting for the rest of the JVM.
        Logger.getLogger(sLoggerName).addAppender(new WriterAppender(new SimpleLayout(), log));
        return log;
    }

    /** waits until the captured log matches the regular expression */
    static void waitForLog(final StringWriter log, final String sRegex) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // (?s) lets . match line breaks, so a pattern can span several log lines.
                return log.toString().matches("(?s)" + sRegex);
            }
        });
    }

    /** every listener of IsbMain accepts a connection */
    static void assertListenersAccept() throws IOException {
        int[] ports = { IsbConfig.getServletPort(), IsbConfig.getAppletPort(), IsbConfig.getAppletLogoutPort(),
                IsbConfig.getRelayAuthPort(), IsbConfig.getNwApiRestPort() };
        for (int iPort : ports) {
            // A refused connection throws and fails the test.
            new Socket("127.0.0.1", iPort).close();
        }
    }

    static void write(File file, String sText) throws IOException {
        FileWriter wr = new FileWriter(file);
        wr.write(sText);
        wr.close();
    }

    static Callable<Boolean> unregistered(final String sIp) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !isRegistered(sIp);
            }
        };
    }

    static boolean isRegistered(String sIp) {
        // A null entry means the IP is not registered.
        return IsbSocketMgr.getInstance().getUserSocketInfo(sIp) != null;
    }

    /** waits for an access log line, written since the server started, that holds every part */
    static void waitForAccessLog(final String... parts) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws IOException {
                // The log file may not have been created yet.
                if (!new File(LogManager.ACCESS_LOG_FILE).exists()) {
                    return false;
                }
                RandomAccessFile file = new RandomAccessFile(LogManager.ACCESS_LOG_FILE, "r");
                try {
                    file.seek(lAccessLogStart);
                    String sLine;
                    // RandomAccessFile.readLine maps each byte to a single character, so parts
                    // with non-ASCII text would not match.
                    while ((sLine = file.readLine()) != null) {
                        boolean bAll = true;
                        for (String sPart : parts) {
                            bAll &= sLine.contains(sPart);
                        }
                        if (bAll) {
                            return true;
                        }
                    }
                    return false;
                } finally {
                    file.close();
                }
            }
        });
    }
}
