package jp.co.caldabex.securitybox.isb.server;

import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** a client-mode start that fails on a setting stops IsbMain, as a server-mode start does */
public class IsbMainClientStartTest {

    @Test
    public void badSettingStopsIsbMain() throws Exception {
        // From here on, System.exit throws a SecurityException instead of ending the JVM, and the
        // status lands in exitStatus[0].
        int[] exitStatus = trapExit();
        try {
            Thread main = runIsbMain("clientbad");   // POOL_THREAD_COUNT is not a number
            main.join(15000);
            assertFalse(main.isAlive());
            assertEquals(-1, exitStatus[0]);
        } finally {
            // Restores normal exits for later tests in the same JVM.
            System.setSecurityManager(null);
        }
    }
}
