/*
 * Starts the web app in Jetty without calling startIsbMain, then checks that a known user's
 * sign-in page reports the ISB server as not available.
 */
package jp.co.caldabex.securitybox.isb.server;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** the web app with the ISB server stopped */
public class IsbWebAppServerDownTest {

    @BeforeClass
    public static void start() throws Exception {
        // Unlike IsbWebAppTest.start, no ISB server is started here; only Jetty comes up.
        IsbWebAppTest.startWebApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        // This stops only Jetty.
        IsbWebAppTest.stop();
    }

    @Test
    public void signInShowsServerNotAvailable() throws Exception {
        // A fresh cookie store, so the sign-in request carries no earlier session.
        IsbWebAppTest.newBrowser();
        String sPage = IsbWebAppTest.get("/IsbServlet?PROC=doLoginID&LOGINID=isbuser");
        assertTrue(sPage.contains("ISB server not available"));
        assertTrue(sPage.contains("The ISB server did not answer."));
    }
}
