/*
 * Runs the ISB server ("fast") and the web app in an embedded Jetty on loopback, then drives the
 * servlets over plain HttpURLConnection. The static helpers here (startWebApp, newBrowser, open,
 * get, stop) are also used by IsbWebAppServerDownTest. jetty and sBase are shared static state set
 * by startWebApp, so open and get work only after it has run. Session cookies live in the JVM-wide
 * default CookieHandler, which newBrowser replaces to act as a new browser.
 */
package jp.co.caldabex.securitybox.isb.server;

import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** the web app (src/main/webapp, its web.xml) in Jetty, with the ISB server running beside it */
public class IsbWebAppTest {

    private static Server jetty;
    private static String sBase;

    /** starts the web app on a free loopback port */
    static void startWebApp() throws Exception {
        jetty = new Server();
        // No port is set, so Jetty binds port 0 and the OS picks a free one.
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
        jetty.start();
        // getLocalPort gives the real port only after start(), which is why this line comes last.
        sBase = "http://127.0.0.1:" + connector.getLocalPort();
    }

    /** a new browser: its own cookies */
    static void newBrowser() {
        // setDefault is process-wide: every later HttpURLConnection uses this empty manager, so
        // the session cookie from earlier requests is no longer sent.
        CookieHandler.setDefault(new CookieManager());
    }

    static HttpURLConnection open(String sPath) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(sBase + sPath).openConnection();
        // Redirects are left unfollowed so tests can assert the 302 and its Location header.
        con.setInstanceFollowRedirects(false);
        return con;
    }

    static String get(String sPath) throws Exception {
        HttpURLConnection con = open(sPath);
        // A status other than 200 fails the assertion here before the body is read.
        assertEquals(200, con.getResponseCode());
        InputStream in = con.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }

    @BeforeClass
    public static void start() throws Exception {
        // The ISB server comes up before the web app, so sign-in has a server to reach.
        startIsbMain("fast");
        startWebApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only Jetty is stopped; nothing here stops what startIsbMain started.
        jetty.stop();
    }

    @Test
    public void startRedirectsToCheckUri() throws Exception {
        // With no PROC the login servlet answers with a redirect; the expected target is https on
        // the same port, with EDITION, DESIGN, APPLET and SCRIPT added.
        HttpURLConnection con = open("/IsbServlet");
        assertEquals(302, con.getResponseCode());
        assertEquals("https://127.0.0.1:" + new URL(sBase).getPort()
                + "/IsbServlet?PROC=doLoginID&EDITION=Hybrid&DESIGN=default&APPLET=true&SCRIPT=true",
                con.getHeaderField("Location"));
    }

    @Test
    public void signInOpensAppletPageAndNews() throws Exception {
        newBrowser();
        // Without LOGINID the servlet returns the login form.
        assertTrue(get("/IsbServlet?PROC=doLoginID").contains("name=\"LOGINID\""));
        String sPage = get("/IsbServlet?PROC=doLoginID&LOGINID=isbuser");
        assertTrue(sPage.contains("window.open(\"./IsbAppletLoadServlet\""));
        assertTrue(sPage.contains("onLoad=\"init();openwin()\""));
        assertTrue(isRegistered("127.0.0.1"));
        // Lines follow the access log's order time,module,id,group,ip,action,status,other, so this
        // expects module ISB, user isbuser, group 1, address 127.0.0.1.
        waitForAccessLog(",ISB,isbuser,1,127.0.0.1,AA0101,AS0101,doLoginID");
        waitForAccessLog(",ISB,isbuser,1,127.0.0.1,AA0103,AS0103,ISB_STANDARD");

        HttpURLConnection con = open("/IsbAppletLoadServlet");
        assertEquals(200, con.getResponseCode());
        // All Set-Cookie values are joined into one string so each cookie can be checked with
        // contains.
        String sCookies = con.getHeaderFields().get("Set-Cookie").toString();
        assertTrue(sCookies.contains("ISB_USER_ID=isbuser"));
        assertTrue(sCookies.contains("ISB_SERVER_IP=127.0.0.1"));
        assertTrue(sCookies.contains("ISB_APPLET_RSV_PORT=" + IsbConfig.getAppletPort()));
        assertTrue(get("/IsbAppletLoadServlet").contains("<APPLET code=\"jp.co.caldabex.securitybox.isb.isbclient.IsbApplet.class\""));

        String sNews = get("/IsbNewsServlet");
        assertTrue(sNews.contains("ISB news"));
        assertTrue(sNews.contains("Maintenance is planned for Sunday night."));
        assertTrue(sNews.contains("User <b>isbuser</b> is logged in."));
        assertTrue(sNews.contains("Last login: 2026-12-01 09:30:00<br>"));
        assertTrue(sNews.contains("Password expires:"));
        assertTrue(sNews.contains("Account locks: <font color=\"#FF0000\">in 30 days"));
        assertTrue(sNews.contains("Service list: <b>ISB_STANDARD</b>"));
        // A second request in the same session must still show the service list.
        assertTrue(get("/IsbNewsServlet").contains("Service list: <b>ISB_STANDARD</b>"));   // reloaded

        newBrowser();   // no session: an error, not an empty page
        // Without a session the servlets must answer 500.
        assertEquals(500, open("/IsbAppletLoadServlet").getResponseCode());
        assertEquals(500, open("/IsbNewsServlet").getResponseCode());
    }

    @Test
    public void signInRefusals() throws Exception {
        newBrowser();
        String sPage = get("/IsbServlet?PROC=doLoginID&LOGINID=webuser");
        assertTrue(sPage.contains("ISB not permitted"));
        assertTrue(sPage.contains("Your access group may not use ISB."));
        // "nobody" has no group in the data file, so the login is refused before any session is
        // made.
        assertTrue(get("/IsbServlet?PROC=doLoginID&LOGINID=nobody").contains("Login refused."));
    }

    @Test
    public void reflectApiSetsFlagAndTellsIsbServer() throws Exception {
        // Captures the primary-stop flag logger, which writes "primary stop flag: ON" on each
        // change.
        StringWriter log = captureLog("jp.co.caldabex.nanako.api.data.NWAPI_DataManager");
        assertTrue(get("/IsbReflectAPI?METHOD=primaryStopFlagON").startsWith("success"));
        // once by the servlet, once by the ISB server's reflect listener
        waitForLog(log, ".*flag: ON.*flag: ON.*");
        assertTrue(get("/IsbReflectAPI?METHOD=getDESIGN").startsWith("success"));
        // An unknown METHOD returns the exception's class name as text, not a success.
        assertTrue(get("/IsbReflectAPI?METHOD=other").startsWith("java.lang.NoSuchMethodException"));
    }
}
