package jp.co.caldabex.securitybox.isb.server;

import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Locale;

import org.junit.Test;

/** a fatal error in a thread stops IsbMain, which logs every user out and exits with -1 */
public class IsbMainShutdownTest {

    @Test
    public void fatalErrorLogsUsersOutAndExits() throws Exception {
        // The locale is set before reading SERVICE_IP_FILE, so the test writes the same file that
        // IsbMain with these settings will watch.
        Locale.setDefault(new Locale("shutdown"));
        File fIp = new File(IsbConfig.getServiceIpFile());
        write(fIp, "127.0.0.1\n");
        int[] exitStatus = trapExit();
        try {
            Thread main = startIsbMain("shutdown");
            assertEquals("OK,ISB_STANDARD", register("127.0.0.61", "isbuser", 1, "6161"));

            write(fIp, "[::zz]\n");   // not an address: the file check thread stops the server
            // The future timestamp makes the check thread reload the bad file.
            fIp.setLastModified(System.currentTimeMillis() + 5000);
            main.join(30000);
            assertFalse(main.isAlive());
            assertEquals(-1, exitStatus[0]);
            // The user registered before the fatal error is logged out before the exit.
            assertFalse(isRegistered("127.0.0.61"));
        } finally {
            System.setSecurityManager(null);
        }
    }
}
