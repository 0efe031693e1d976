/*
 * Uses the "limits" settings, which allow two registered users and one login per ID. The asserted
 * replies and access log lines show which rule refused each registration.
 */
package jp.co.caldabex.securitybox.isb.server;

import static jp.co.caldabex.securitybox.isb.server.IsbTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** registration with two users at most and one login per ID */
public class IsbSocketMgrLimitsTest {

    @BeforeClass
    public static void start() throws Exception {
        startIsbMain("limits");
    }

    @Test
    public void duplicateIdThenMaxConnections() throws Exception {
        assertEquals("OK,ISB_STANDARD", register("127.0.0.41", "isbuser", 1, "4141"));
        // Same ID from another address, refused as a duplicate login.
        assertEquals("ISB_EC_SERVER_ERROR_DUPLICATE_LOGIN", register("127.0.0.42", "isbuser", 1, "4242"));
        waitForAccessLog(",isbuser,1,127.0.0.42,ISB_LOGIN,SERVLET_LOGIN_FAILED,denied: duplicate ID login");
        assertEquals("OK,ISB_INTERNET", register("127.0.0.43", "netuser", 3, "4343"));
        assertEquals("ISB_EC_SERVER_ERROR_MAX_CONN_OVER", register("127.0.0.44", "netuser", 3, "4444"));
        waitForAccessLog(",netuser,3,127.0.0.44,ISB_LOGIN,SERVLET_LOGIN_FAILED,max connection over");
    }
}
