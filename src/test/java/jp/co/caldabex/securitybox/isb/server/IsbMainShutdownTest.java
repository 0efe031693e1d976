package jp.co.caldabex.securitybox.isb.server;

import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** IsbMain, as its own process: a fatal error in a thread stops the server, which logs every user out and exits */
public class IsbMainShutdownTest {

    @Test
    public void fatalErrorLogsUsersOutAndExits() throws Exception {
        Locale.setDefault(new Locale("shutdown"));
        File fIp = new File(IsbConfig.getServiceIpFile());
        write(fIp, "127.0.0.1\n");
        File fOut = new File("target/shutdown-server.log");
        Process server = new ProcessBuilder("java", "-Duser.language=shutdown",
                "-cp", System.getProperty("java.class.path"), IsbMain.class.getName())
                .redirectErrorStream(true).redirectOutput(fOut).start();
        try {
            waitForPort(IsbConfig.getAppletLogoutPort());
            assertEquals("OK,ISB_STANDARD", register("127.0.0.61", "isbuser", 1, "6161"));

            write(fIp, "[::zz]\n");   // not an address: the file check thread stops the server
            fIp.setLastModified(System.currentTimeMillis() + 5000);
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertEquals(255, server.exitValue());
            String sOut = new String(Files.readAllBytes(fOut.toPath()));
            assertTrue(sOut.contains("checked end. ClientIp:127.0.0.61"));
        } finally {
            server.destroy();
        }
    }
}
