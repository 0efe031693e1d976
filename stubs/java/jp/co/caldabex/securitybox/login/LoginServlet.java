/*
 * Stand-in for the maker's login module servlet (jp.co.caldabex.securitybox.login, not to be had).
 * Sign-in is not rebuilt: PROC=doLoginID with the LOGINID of a user in the stand-in data file
 * (nanako_data.properties) signs that user in without a password, in a new session holding
 * RO_KEEP and CLIENT_ENV, then runs doChallengeCode and doFinish. No PROC runs doStart.
 */
package jp.co.caldabex.securitybox.login;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.common.RO_getChallenge;

public class LoginServlet extends HttpServlet {

    /** base of the image URLs */
    public static String codeBase = "";
    /** "normal": the login panel design is used */
    public static String useLoginPanel = "normal";

    /** the path of this servlet, after the host */
    protected String servletPath;
    protected String moduleName;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        if (config.getInitParameter("codeBase") != null) {
            codeBase = config.getInitParameter("codeBase");
        }
        if (config.getInitParameter("useLoginPanel") != null) {
            useLoginPanel = config.getInitParameter("useLoginPanel");
        }
        servletPath = config.getServletContext().getContextPath() + "/" + config.getServletName();
    }

    protected void setModuleName(String sModuleName) {
        moduleName = sModuleName;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String sProc = req.getParameter("PROC");
        if (sProc == null) {
            doStart(req, res);
            return;
        }
        String sLoginId = req.getParameter("LOGINID");
        if (sLoginId == null || sLoginId.equals("")) {
            printPage(res, "<form method=\"post\" action=\"" + req.getRequestURI() + "\">"
                    + "<input type=\"hidden\" name=\"PROC\" value=\"doLoginID\">"
                    + "Login ID: <input type=\"text\" name=\"LOGINID\"> <input type=\"submit\" value=\"Login\"></form>");
            return;
        }
        RO_keep ro = new RO_keep(sLoginId, sProc);
        if (ro.getLoginID() == null) {
            printPage(res, "Login refused.");
            return;
        }
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        session = req.getSession(true);
        session.setAttribute("RO_KEEP", ro);
        session.setAttribute("CLIENT_ENV", new ClientEnv_keep(req));
        doChallengeCode(req, res);
        doFinish(req, res);
    }

    public void doStart(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.sendRedirect(getCheckURI(req));
    }

    public String getCheckURI(HttpServletRequest req) {
        return servletPath + "?PROC=doLoginID";
    }

    protected RO_getChallenge doChallengeCode(HttpServletRequest req, HttpServletResponse res) throws IOException {
        return new RO_getChallenge();
    }

    protected void doFinish(HttpServletRequest req, HttpServletResponse res) throws IOException {
        printPage(res, "Logged in.");
    }

    private void printPage(HttpServletResponse res, String sBody) throws IOException {
        res.setContentType("text/html;charset=UTF-8");
        PrintWriter pw = res.getWriter();
        pw.println("<html><head><title>Login</title></head><body>" + sBody + "</body></html>");
        pw.close();
    }
}
