/*
 * Checks that IsbFileCheckThread loads the service subnet and IP files into IsbServiceSubnet and
 * IsbServiceIp. It also checks that a later change to a file, detected by its modification time,
 * replaces the loaded list.
 */
package jp.co.caldabex.securitybox.isb.server;

import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.waitUntil;
import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** the service IP and subnet files, loaded and reloaded when they change */
public class IsbFileCheckThreadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsAndReloadsServiceLists() throws Exception {
        File fSubnet = folder.newFile("subnet.txt");
        File fIp = folder.newFile("ip.txt");
        write(fSubnet, "127.0.1.0/24\n127.0.4.128/25\n127.0.5.0\n");
        write(fIp, "127.0.0.1\n");
        // Polls every 100 ms. Loading happens on that thread, so the asserts below first wait for
        // it.
        new IsbFileCheckThread(fSubnet.getPath(), fIp.getPath(), 100).start();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return IsbServiceIp.isMatch("127.0.0.1");
            }
        });
        assertTrue(IsbServiceSubnet.isMatch("127.0.1.77"));
        assertFalse(IsbServiceSubnet.isMatch("127.0.2.1"));
        assertTrue(IsbServiceSubnet.isMatch("127.0.4.200"));
        assertFalse(IsbServiceSubnet.isMatch("127.0.4.100"));
        assertFalse(IsbServiceSubnet.isMatch("127.0.5.0"));   // a line without a mask is skipped
        assertFalse(IsbServiceIp.isMatch("127.0.0.2"));

        write(fIp, "127.0.0.2\n");
        // Moves the modification time 5 s ahead, so the rewrite is seen as a change even when it
        // lands within the file system's timestamp resolution of the first write.
        fIp.setLastModified(System.currentTimeMillis() + 5000);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return IsbServiceIp.isMatch("127.0.0.2");
            }
        });
        // The reload replaces the list rather than adding to it.
        assertFalse(IsbServiceIp.isMatch("127.0.0.1"));
    }
}
