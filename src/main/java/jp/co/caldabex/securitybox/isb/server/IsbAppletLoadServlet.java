/*
 * Serves the HTML page that loads the client applet, answering a GET only for a session that
 * already holds an IsbKeep object under "ISB_KEEP". It reads six per-user values from session
 * attributes and the applet settings from IsbConfig. If any of the six session values is null or
 * empty, it writes a short error page and stops. Otherwise it returns eight of the values as
 * cookies and the settings as applet PARAM tags. A missing session or IsbKeep is answered with
 * HTTP 500, and other failures are only logged.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class IsbAppletLoadServlet extends HttpServlet {

    /**
     * One logger shared by every instance and request, named after this class.
     */
    static Logger logger = Logger.getLogger(IsbAppletLoadServlet.class.getName());

    /**
     * Writes the applet page and hands the session data to the applet via cookies.
     * @param req request
     * @param res response
     */
    public void doGet(
            HttpServletRequest req,
            HttpServletResponse res)
            throws IOException, ServletException {

        // Declared outside the try so the finally block can close the writer on every path,
        // including the early return and the catch blocks.
        PrintWriter pw = null;

        // The same charset is sent in the Content-Type header and repeated in the page's meta tag.
        String charSet = "UTF-8";

        String sIP = null;
        String sUserID = null;
        String sSesID = null;
        String sSecret = null;
        String sSendIP = null;
        String sGraphFileName = null;
        String sCryptWay = null;
        String sAppletPort = null;
        String sAppletLogoutPort = null;
        String sFromAliveCheck = null;
        String sTimeout = null;
        String sPingCycleTime = null;
        String sPingPort = null;
        String sAuthMaxErrCount = null;
        String sAuthCycleTime = null;
        try {
            // The content type is set before getWriter is called so that the writer encodes the
            // page as UTF-8.
            res.setContentType("text/html;charset="+charSet);
            pw = res.getWriter();

            /* セッションチェック */
            HttpSession session = req.getSession(false);
            // getSession(false) never creates a session, so null means the client has no prior
            // session; the ServletException thrown here is caught below and turned into a 500
            // response.
            if ( session == null ) {
                logger.fatal("getSession(false) failed on doFinish(fatal error)");
                throw new ServletException("session error");
            }
            // The IsbKeep object is only tested for presence; none of its data is read here.
            IsbKeep isbKeep = (IsbKeep) session.getAttribute("ISB_KEEP");
            if (isbKeep == null) {
                logger.fatal("getting RO_keep failed(fatal error)");
                throw new ServletException("session error");
            }

            /* セッションからデータを取得 */
            sIP = (String) session.getAttribute("ISB_USER_IP");
            sUserID = (String) session.getAttribute("ISB_USER_ID");
            sSesID = (String) session.getAttribute("ISB_USER_SESID");
            sSecret = (String) session.getAttribute("ISB_SECRET");
            sSendIP = (String) session.getAttribute("ISB_SERVER_IP");
            sAppletPort = (String) session.getAttribute("ISB_APPLET_RSV_PORT");

            // The numeric settings are turned into decimal text for the PARAM tags, e.g. a timeout
            // of 30000 becomes "30000".
            sGraphFileName = IsbConfig.getAppletGraphFileName();
            sCryptWay = IsbConfig.getCryptMethod();
            sTimeout = Integer.toString(IsbConfig.getAppletTimeOut());
            sPingCycleTime = Integer.toString(IsbConfig.getAppletPingCycleTime());
            sPingPort = Integer.toString(IsbConfig.getAppletPingPort());
            sAppletLogoutPort = Integer.toString(IsbConfig.getAppletLogoutPort());
            sFromAliveCheck = IsbConfig.getFromAlivecheck();
            sAuthMaxErrCount = Integer.toString(IsbConfig.getAuthMaxErrCount());
            sAuthCycleTime = Integer.toString(IsbConfig.getUserCheckInterval());

            // Only the six session values are checked here; the config values, including the
            // logout port and alive-check flag sent as cookies, pass through unchecked.
            if (  (sIP == null) || (sIP.equals("")) || (sUserID == null) || (sUserID.equals(""))
                || (sSesID == null) || (sSesID.equals("")) || (sSecret == null) || (sSecret.equals("")) 
                || (sSendIP == null) || (sSendIP.equals("")) || (sAppletPort == null) || (sAppletPort.equals("")) )
            {
                pw.println("<HTML>");
                pw.println("<HEAD>");
                pw.println("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
                pw.println("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
                pw.println("<meta http-equiv=\"Expires\" content=\"Thu, 01 Dec 1994 16:00:00 GMT\">");
                pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset="+charSet+"\">");
                pw.println("<TITLE>IsbApplet error</TITLE>");
                pw.println("</HEAD>");
                pw.println("<BODY>");
                pw.println("Anomaly happened in session data.<BR>");
                pw.println("Please try again.<BR>");
                pw.println("</BODY>");
                pw.println("</HTML>");
                // The writer is closed before returning, and the finally block closes it again,
                // which has no further effect on a closed PrintWriter.
                pw.flush();
                pw.close();
                return;
            }

            /* クッキーにデータをセット */
            Cookie cook = null;
            // Cookies are response headers, so they are all added before any body line is printed.
            // The error branch above returns before this point and sets none.
            cook = new Cookie("ISB_USER_IP",sIP);
            res.addCookie(cook);
            cook = new Cookie("ISB_USER_ID",sUserID);
            res.addCookie(cook);
            cook = new Cookie("ISB_USER_SESID",sSesID);
            res.addCookie(cook);
            cook = new Cookie("ISB_SECRET",sSecret);
            res.addCookie(cook);
            cook = new Cookie("ISB_SERVER_IP", sSendIP);
            res.addCookie(cook);
            cook = new Cookie("ISB_APPLET_RSV_PORT", sAppletPort);
            res.addCookie(cook);
            // These last two cookies carry config values rather than session data.
            cook = new Cookie("ISB_APPLET_LOGOUT_PORT", sAppletLogoutPort);
            res.addCookie(cook);
            cook = new Cookie("ISB_FROM_ALIVECHECK", sFromAliveCheck);
            res.addCookie(cook);

            pw.println("<HTML>");
            pw.println("<HEAD>");
            pw.println("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
            pw.println("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
            pw.println("<meta http-equiv=\"Expires\" content=\"Thu, 01 Dec 1994 16:00:00 GMT\">");
            pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset="+charSet+"\">");
            pw.println("<TITLE>IsbApplet</TITLE>");

            // The script path is built from the context path. init() is not defined on this page,
            // so it has to come from the script included here.
            pw.println("<script language=\"JavaScript\" src=\""+req.getContextPath()+"/IsbScript.js\"></script>");
            pw.println("<BODY onLoad=\"init()\">");

            pw.println("<SCRIPT LANGUAGE=\"JavaScript\">");
            pw.println("if (!navigator.javaEnabled()){");
            pw.println("document.write('Applet is not available.');");
            pw.println("}");
            pw.println("</SCRIPT>");

            pw.println("<NOSCRIPT>"+ "Please configure JavaScript to be effective." +"</NOSCRIPT>");

            // The archive path is relative to this page's URL. The mayscript attribute and
            // MAYSCRIPT parameter let the applet call into the page's JavaScript.
            pw.println("<APPLET code=\"jp.co.caldabex.securitybox.isb.isbclient.IsbApplet.class\" archive=\"../isbclient.jar\" name=\"App1\" width=\"150\" height=\"200\" mayscript>");
            pw.println("<PARAM NAME=\"MAYSCRIPT\" VALUE=\"true\">");
            // These parameters carry config values only; the per-user data goes to the applet
            // through the cookies set above.
            pw.println("<PARAM name=\"filename\" value=\""+sGraphFileName+"\">");
            pw.println("<PARAM name=\"crypt\" value=\""+sCryptWay+"\">");
            pw.println("<PARAM name=\"timeout\" value=\""+sTimeout+"\">");
            pw.println("<PARAM name=\"pingcycletime\" value=\""+sPingCycleTime+"\">");
            pw.println("<PARAM name=\"pingport\" value=\""+sPingPort+"\">");
            pw.println("<PARAM name=\"authmaxerrcount\" value=\""+sAuthMaxErrCount+"\">");
            pw.println("<PARAM name=\"authcycletime\" value=\""+sAuthCycleTime+"\">");
            pw.println("</APPLET>");

            pw.println("</BODY>");
            pw.println("</HTML>");
            pw.flush();
            pw.close();

        } catch (IOException ioe) {
            logger.error("IOException:" + ioe.getMessage());
            ioe.printStackTrace();
            throw ioe;
        } catch (ServletException se) {
            logger.error("ServletException:" + se.getMessage());
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            logger.error("IOException:" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closing here covers the paths that leave the try early through an exception.
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                    ;
                }
            }
        }

    }

}
