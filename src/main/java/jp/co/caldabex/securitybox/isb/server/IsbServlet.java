/*
 * Registers a logged-in user with an external server over a TCP socket, then returns either a page
 * that opens an applet window or an error page. doStart redirects the browser to the URL built by
 * getCheckURI. doFinish reads the login result from the session, checks the configuration values,
 * stores ISB_* session attributes, sends one comma-separated line and reads one reply line. On an
 * OK reply it stores an IsbKeep under ISB_KEEP, which doFinish then requires before it writes the
 * access log. printHtml renders error pages, and UrlEncode escapes the delimiters used in the line
 * sent to the server.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.CNSTD;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.securitybox.login.hybrid.HtmlMsgTemplate;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class IsbServlet extends LoginServlet {
	static Logger logger = Logger
	.getLogger(IsbServlet.class.getName());
	/**
	 * These flags are read once when the class loads, so a later change of the logger level does
	 * not change the debug checks.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	/**
	 * Pixel width and height of the applet window, put into the window.open feature string on the
	 * success page.
	 */
	private static final String aplWidth="170";
	private static final String aplHeight="210";

	/**
	 * Base names passed to MessageBundle with the request locale in doFinish; the "charset"
	 * message taken from them sets the response content type and the meta tag.
	 */
	protected final static String[] baseNames = {"msg/login","msg/hybrid", CNSTD.MSG_BASE_NAME,"isb_errormsg"};
	/**
	 * doFinish declares locals named bundle, charSet and clEnv, so these fields are not used
	 * there.
	 */
	protected MessageBundle bundle;
	protected String charSet;
	protected ClientEnv_keep clEnv;
	/**
	 * Recomputed on every printHtml call from LoginServlet.codeBase plus the client's IMG_BASE
	 * property.
	 */
	protected String imgBase;
	private ServletContext context;

	public void destroy(){
	}

	private static LoginPanelDesign loginPanelDesign =
		LoginPanelDesign.GetInstance();

	public String getCheckURI(HttpServletRequest req) {
		String host = req.getHeader("Host");
		String uri = "https://" + host + servletPath;

		LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
		String designID = loginPanelDesign.GetDesignID();
		uri += ("?PROC=doLoginID"+
				"&EDITION=Hybrid"+
				"&DESIGN="+designID+
				"&APPLET=true"+
				"&SCRIPT=true");

		return uri;
	}

	public void doStart(HttpServletRequest req, HttpServletResponse res) throws IOException{
		String url = getCheckURI(req);
		res.sendRedirect(url);
	}


	/**
	 * Runs after login and ties the login result to the server through the session: RO_KEEP in,
	 * ISB_* attributes and ISB_KEEP out, with one HTML page written per call.
	 */
	protected void doFinish(HttpServletRequest req, HttpServletResponse res) throws IOException{
		MessageBundle bundle = new MessageBundle(baseNames, req.getLocale());
		String charSet = bundle.getMessage("charset");
		ClientEnv_keep clEnv = new ClientEnv_keep(req);
		Locale locale = req.getLocale();

		if(LOGGER_DEBUG){
			logger.debug("■ISBservlet doFinish() start");
		}

		String sIP = null;
		String sUserID = null;
		String sGroupId = null;
		PrintWriter pw = null;
		Socket socket = null;
		BufferedWriter wr = null;
		BufferedReader br = null;

		String sRsvData = null;

		try {
			// getSession(false) creates no new session; without one there is no login result, and
			// the thrown exception goes to the outer catch, which sends a 500.
			HttpSession session = req.getSession(false);
			if (session == null){
				logger.fatal("getSession(false) failed on doFinish(fatal error)");
				throw new ServletException("session error");
			}
			RO_keep ro = (RO_keep) (session.getAttribute("RO_KEEP"));

			if (ro == null){
				logger.fatal("getting RO_keep failed on doFinish(fatal error)");
				throw new ServletException("session error");
			}
			// Any ISB_KEEP left from an earlier run is removed so that the check after the reply
			// sees ISB_KEEP only when this call's OK branch stored it.
			session.removeAttribute("ISB_KEEP");

			// The content type must be set before getWriter, otherwise the charset would not apply
			// to the writer.
			res.setContentType("text/html;charset=" + charSet);

			pw = res.getWriter();

			if (ro == null) {

				Vector vMsg = IsbErrorCode.getErrorMsg("ISB_EC_SERVLET_SESSON_ERROR", bundle);
				printHtml( pw, vMsg, req.getContextPath(), bundle, charSet, clEnv, locale );
				pw.close();
				logger.error("can't get RO_keep Object." + req.getRemoteAddr());
				return ;

			} else {

				sIP = req.getRemoteAddr();   // Client IP Address
				sUserID = ro.getLoginID();   // Logon User ID
				sGroupId = String.valueOf(ro.getGroupId());

				if(LOGGER_DEBUG){
					logger.debug("access ip:" + sIP );
					logger.debug("sUserID:" + sUserID );
				}

				// The one-time ID goes to the server and also into the window name on the success
				// page, so each run opens its own applet window.
				String sSesID = IsbRandom.getOnetimeSessionId();
				String sSecret = IsbConfig.getIsbSecret();
				String sSendIP = IsbConfig.getIsbServerIp();
				int iSendPort = IsbConfig.getServletPort();
				int iAppletPort = IsbConfig.getAppletPort();
				boolean bMsgSend = true;
				String sErrorPoint = null;
				// Each failing check overwrites sErrorPoint, so only the last failure in this
				// order is logged; e.g. an empty IP together with an applet port of 0 logs
				// "AppletPort is invalid".
				if ((sIP == null) || (sIP.equals(""))){
					sErrorPoint = "IP Address is null";
					bMsgSend = false;
				}
				if ((sUserID == null) || (sUserID.equals(""))){
					sErrorPoint = "LoginID is null";
					bMsgSend = false;
				}
				if ((sSesID == null) || (sSesID.equals(""))){
					sErrorPoint = "SessionID is null";
					bMsgSend = false;
				}
				if ((sSecret == null) || (sSecret.equals(""))){
					sErrorPoint = "Secret is null";
					bMsgSend = false;
				}
				if ((sSendIP == null) || (sSendIP.equals(""))){
					sErrorPoint = "SendIP is null";
					bMsgSend = false;
				}
				if (iSendPort <= 0){
					sErrorPoint = "SendPort is invalid";
					bMsgSend = false;
				}
				if (iAppletPort <= 0){
					sErrorPoint = "AppletPort is invalid";
					bMsgSend = false;
				}
				if (!bMsgSend) {
					// ISBパラメータエラー
					Vector vMsg = IsbErrorCode.getErrorMsg("ISB_EC_SERVLET_PARAMETER_ERROR", bundle);
					printHtml( pw, vMsg, req.getContextPath(), bundle, charSet, clEnv, locale );
					pw.close();
					logger.error(sErrorPoint + req.getRemoteAddr());
					return ;
				}

				// These values are stored before the server is contacted, so they stay in the
				// session even when the server later refuses the user.
				session.setAttribute("ISB_USER_IP", sIP);
				session.setAttribute("ISB_USER_ID", UrlEncode(sUserID));
				session.setAttribute("ISB_GROUP_ID", sGroupId);
				session.setAttribute("ISB_USER_SESID", sSesID);
				session.setAttribute("ISB_SECRET", sSecret);
				session.setAttribute("ISB_SERVER_IP", sSendIP);
				session.setAttribute("ISB_APPLET_RSV_PORT", Integer.toString(iAppletPort));

				// サーバとの情報通信
				if(bMsgSend){
					try{
						int iTimeOut = IsbConfig.getServletTimeOut();
						socket = new Socket(sSendIP, iSendPort);
						// The timeout, in milliseconds, bounds readLine; on expiry a
						// SocketTimeoutException, which is an IOException, lands in the catch
						// below.
						socket.setSoTimeout(iTimeOut);
						wr = new BufferedWriter( new OutputStreamWriter(socket.getOutputStream()) );
						// Five fields in the order IP, user, group, session ID, secret, each
						// escaped so a comma inside a value cannot split a field; e.g. user "a,b"
						// is sent as "a%2Cb". The writer uses the platform default charset.
						String sSendStr = UrlEncode(sIP) + "," + UrlEncode(sUserID) + "," + UrlEncode(sGroupId) + "," + UrlEncode(sSesID) + "," + UrlEncode(sSecret);
						wr.write(sSendStr, 0, sSendStr.length());
						wr.newLine();
						wr.flush();
						br = new BufferedReader( new InputStreamReader(socket.getInputStream()) );
						// Exactly one reply line is read; it is null if the server closes the
						// connection without sending one.
						sRsvData = br.readLine();
						wr.close();
						br.close();
						socket.close();
					}
					catch(IOException ioe){
						// The error page is written and the exception rethrown; since closing the
						// writer commits the response, the outer catch only logs and does not send
						// a 500.
						if (pw != null) {
							// ISBS未稼動
							Vector vMsg = IsbErrorCode.getErrorMsg("ISB_EC_SERVLET_SERVER_NOT_AVILABLE", bundle);
							printHtml( pw, vMsg, req.getContextPath(), bundle, charSet, clEnv, locale );
							pw.close();
							logger.error("IOException on Querying ISB Server" + ioe.getMessage() + ":" + req.getRemoteAddr());
						}
						ioe.printStackTrace();
						throw ioe;
					}
					finally{
						// Closes and nulls the streams and socket on both paths, so the outer
						// finally does not close the socket again.
						try{
							if (wr != null) {
								wr.close();
								wr = null;
							}
							if( br != null){
								br.close();
								br = null;
							}
							if( socket != null){
								socket.close();
								socket = null;
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				// A reply not starting with "OK" is matched against three known error codes, and
				// anything else gets a generic message; an empty or null reply is treated like an
				// unreachable server.
				if ((sRsvData != null) && (!sRsvData.equals(""))) {
					// データ受信
					if(!sRsvData.startsWith("OK")) {
						// ＮＧの時
						if (sRsvData.equals("ISB_EC_SERVER_ERROR_MAX_CONN_OVER")) {
							// 個人接続限界超過
							Vector vMsg = IsbErrorCode.getErrorMsg("ISB_EC_SERVER_ERROR_MAX_CONN_OVER", bundle);
							printHtml( pw, vMsg, req.getContextPath(), bundle, charSet, clEnv, locale );
							logger.error("User Max Connection Over" + req.getRemoteAddr());
						} else if (sRsvData.equals("ISB_EC_SERVER_ERROR_DUPLICATE_LOGIN")){
							// ＩＤ重複ログイン
							Vector vMsg = IsbErrorCode.getErrorMsg("ISB_EC_SERVER_ERROR_DUPLICATE_LOGIN", bundle);
							printHtml( pw, vMsg, req.getContextPath(), bundle, charSet, clEnv, locale );
							logger.error("User Duplicate Login error" + req.getRemoteAddr());
						} else if (sRsvData.equals("ISB_EC_ACCESSGROUP_INVALID")){
							// ISB起動権限なし
							Vector vMsg = IsbErrorCode.getErrorMsg("ISB_EC_ACCESSGROUP_INVALID", bundle);
							printHtml( pw, vMsg, req.getContextPath(), bundle, charSet, clEnv, locale );
							logger.error("ISB AccessGroup Invalid error" + req.getRemoteAddr());
						} else {
							// 判断できない場合
							Vector vMsg = new Vector();
							vMsg.add("unknown error");
							vMsg.add("unknown error");
							printHtml( pw, vMsg, req.getContextPath(), bundle, charSet, clEnv, locale );
							logger.error("Return Data from ISB Server is null" + req.getRemoteAddr());
						}
					} else if(sRsvData.startsWith("OK")) {

						// The client environment saved in the session replaces the one built from
						// this request and is copied to CLIENT_ENV_ISB.
						clEnv = (ClientEnv_keep) session.getAttribute("CLIENT_ENV");
						session.setAttribute("CLIENT_ENV_ISB",clEnv);

						// The success page loads IsbScript.js, whose init() runs on load, then
						// calls openwin to open IsbAppletLoadServlet in a window named "IsbApplet"
						// plus the session ID. IsbKeepWin only stops a second open within the same
						// page.
						pw.println("<HTML>");
						pw.println("<HEAD>");
						pw.println("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
						pw.println("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
						pw.println("<meta http-equiv=\"Expires\" content=\"Thu, 01 Dec 1994 16:00:00 GMT\">");
						pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset="+charSet+"\">");
						pw.println("<script language=\"JavaScript\" src=\"" + req.getContextPath() + "/IsbScript.js\"></script>");
						pw.println("<SCRIPT Language=\"JavaScript\">");
						// アプレットウィンドウをオープン
						pw.println("var IsbKeepWin;");
						pw.println("function openwin(){");
						pw.println("	if(!IsbKeepWin){");
						pw.println(	"		IsbKeepWin = window.open(\"./IsbAppletLoadServlet\",\"IsbApplet" + sSesID + "\",\"width=" + aplWidth + ",height=" + aplHeight + ",toolbar=no,status=yes,menubar=no,scrollbars=no,resizable=no\");");
						pw.println("	}");
						pw.println("}");
						pw.println("</SCRIPT>");
						pw.println("</HEAD>");
						pw.println("<BODY onLoad=\"init();openwin()\">");
						pw.println("</BODY>");
						pw.println("</HTML>");

						// ISB_KEEPを保存する
						String sSCLName = null;
						// A reply "OK,name" gives the service list name "name"; any other token
						// count, e.g. "OK" alone or "OK,a,b", leaves it null.
						StringTokenizer st = new StringTokenizer(sRsvData, ",");
						if (st.countTokens() == 2) {
							st.nextToken(); //最初のトークンを読み飛ばす
							sSCLName = st.nextToken();
						}
						IsbKeep isbKeep = new IsbKeep();
						isbKeep.sLoginId = sUserID;
						isbKeep.sServiceListName = sSCLName;
						// The password term is copied as is, -1 included; the last login time and
						// the date lock are copied only when they are set.
						if(ro.getPswdterm() != -1)
							isbKeep.sPswdterm = ro.getPswdterm();
						else
							isbKeep.sPswdterm = -1;
						if(ro.getLastDT() != null)
							isbKeep.sLastDT = ro.getLastDT();
						if(ro.getDateLock() != null && ro.getDateLock().length() > 0)
							isbKeep.sDateLock = ro.getDateLock();

						// ISB_KEEP is stored only here, on the OK branch, which is what the check
						// after the page is written relies on.
						session.setAttribute("ISB_KEEP", isbKeep);
					} else {
						Vector vMsg = new Vector();
						vMsg.add("unknown error");
						vMsg.add("unknown error");
						printHtml( pw, vMsg, req.getContextPath(), bundle, charSet, clEnv, locale );
						logger.error("ISB Servlet unknown error -- IF statement condition error? " + req.getRemoteAddr());
					}
				} else {
					// ISBS未稼動
					Vector vMsg = IsbErrorCode.getErrorMsg("ISB_EC_SERVLET_SERVER_NOT_AVILABLE", bundle);
					printHtml( pw, vMsg, req.getContextPath(), bundle, charSet, clEnv, locale );
					logger.error("Return Data from ISB Server is null" + req.getRemoteAddr());
				}

				pw.close();

				// ログ出力
				IsbKeep isbKeepServiceListName = (IsbKeep) session.getAttribute("ISB_KEEP");
				if (isbKeepServiceListName == null){
					logger.fatal("getting IsbKeep failed(fatal error)");
					throw new ServletException("session error");
				}
				String sServiceListName = isbKeepServiceListName.sServiceListName;
				writeLog(sUserID, ro.getGroupId(), req.getRemoteAddr(), "AA0103", "AS0103", sServiceListName);
			}
		} catch (Exception e){
			e.printStackTrace();
			logger.error("doFinish() error :" + e.getMessage());
			if (!res.isCommitted()) res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally{
			try{
				if (pw != null) {
					pw.close(); pw = null;
				}
				if( socket != null){
					socket.close();
					socket = null;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The superclass produces the challenge result, which is returned unchanged. When the session
	 * and its RO_KEEP exist, an AA0101/AS0101 access log is also written, with the login order as
	 * the extra field.
	 */
	protected RO_getChallenge doChallengeCode(HttpServletRequest req,HttpServletResponse res) throws IOException{
		RO_getChallenge ro;
		ro = super.doChallengeCode(req,res);

		if(LOGGER_DEBUG){
			logger.debug("■ISBservlet doChallengeCode() start(log only)");
		}
		HttpSession session = req.getSession(false);
		if(session != null){
			RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");
			if(roKeep != null){
				writeLog(roKeep.getLoginID(), roKeep.getGroupId(), req.getRemoteAddr(), "AA0101", "AS0101", roKeep.getOrder());
			}
		}
		return ro;
	}

	/**
	 * The superclass is initialised first, then the context is kept and the module name is set to
	 * "ISB".
	 */
	public void init(ServletConfig config) throws ServletException  {
		super.init(config);
		context = config.getServletContext();
		setModuleName("ISB");
	}

	/**
	 * ログを出力する
	 *
	 * @param id ログインID
	 * @param groupId グループID
	 * @param ip IPアドレス
	 * @param action アクションコード
	 * @param status ステータスコード
	 * @param other 付加情報
	 */
	private void writeLog(String id, int groupId, String ip, String action, String status, String other){
		// Logs through log4j, then writes the access log with the current time and module "ISB";
		// any failure is only logged and never reaches the caller, so logging cannot break a
		// request.
		try{
			logger.info("writeLog() --- " + id + "," + ip + "," + action + "," + status + "," + other);
			LogManager.writeAccessLogSrv(
					new Timestamp(System.currentTimeMillis()),
					"ISB",
					id, // loginID
					groupId,
					ip,
					action,
					status,
					other
			);
		}catch(CommonException ce){
			logger.error("writeLog() ---" + ip + "," + ce.getErrorCode());
			ce.printStackTrace();
		}catch(Exception e){
			logger.error("writeLog() ---" + ip + "," + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * エラーメッセージ表示の為のhtmlをプリントする
	 *
	 * @param pw PrinterWriterクラスのインスタンス
	 * @param vMsgs メッセージ
	 * @param contPath コンテキストパス
	 * @param bundle メッセージ
	 * @param charSet 文字コード
	 * @param clEnv クライアント環境
	 * @param locale ロケール
	 * @exception IOException
	 */
	private void printHtml(PrintWriter pw, Vector vMsgs, String contPath, MessageBundle bundle, String charSet, ClientEnv_keep clEnv, Locale locale) throws IOException {

		// clEnv must not be null here; its IMG_BASE property is appended to the shared code base.
		imgBase = LoginServlet.codeBase + clEnv.getProperty("IMG_BASE");

		pw.println("<html>");

		pw.println("<head>");
		pw.println("<title>");
		LoginPanelDesign loginPanelDesign = 
			LoginPanelDesign.GetInstance();
		// The hidden title is used only when SHOW_SMX is "on" and the panel mode is "normal".
		if(loginPanelDesign.getProperty("SHOW_SMX").equals("on") && 
				LoginServlet.useLoginPanel.equals("normal")){
			pw.println(bundle.getMessage("title_hidden"));
		}else{
			pw.println(bundle.getMessage("title"));
		}
		pw.println("</title>");
		pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +charSet+"\">");
		pw.println("</head>");
		// IsbScript.jsのインクルード
		pw.println("<script language=\"JavaScript\" src=\"" + contPath + "/IsbScript.js\"></script>");

		// A template per locale supplies the CSS, the header and the footer for the "normal"
		// layout.
		HtmlMsgTemplate htmlMsgTemplate = new HtmlMsgTemplate(locale);

		if(LoginServlet.useLoginPanel.equals("normal")){
			String strTblCSS = htmlMsgTemplate.setCSSTemp();
			pw.println(strTblCSS);
		}

		pw.println("<body bgcolor=\"#FFFFFF\" text=\"#000000\" onLoad=\"init()\">");
		pw.println("<div align=\"center\">");

		// Two layouts: with "normal" the header comes from the template, otherwise inline tables
		// sized from the client's HEAD_pln_* and MAIN_pln_* properties. The footer branch below
		// must close whatever this branch opens.
		if(LoginServlet.useLoginPanel.equals("normal")){
			String strTblHead = htmlMsgTemplate.setTblHeadImgTemp(0);
			pw.println(strTblHead);
		}else{
			String bgColor1 = "\"#5785AE\"";
			String bgColor2 = "\"#81A4C2\"";
			String bgColor3 = "\"#AAC0D5\"";
			String fontColor = "\"#ffffff\"";
			pw.println("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\">");
			pw.print  ("<tr><td bgcolor=\"#ffffff\" width=\"");
			pw.print  (clEnv.getProperty("HEAD_pln_W"));
			pw.print  ("\" height=\"");
			pw.print  (clEnv.getProperty("HEAD_pln_H"));
			pw.println("\" align=center></td></tr>");
			pw.println("<tr><td bgcolor=" + bgColor1 + " height=\"19\" align=center>");
			pw.print  ("<b><font color=" + fontColor + " size=2>");
			pw.print  (bundle.getMessage("Title_pln"));
			pw.println("</font></b></td></tr>");
			pw.println("<tr><td bgcolor=" + bgColor2 + " height=\"9\"></td></tr>");
			pw.println("<tr><td bgcolor=" + bgColor3 + " height=\"5\"></td></tr>");
			pw.print  ("<tr><td><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"");
			pw.print  (clEnv.getProperty("MAIN_pln_W"));
			pw.print  ("\" height=\"");
			pw.print  (clEnv.getProperty("MAIN_pln_H"));
			pw.println("\">");
		}

		pw.println("<tr>");
		pw.println("<td>");
		pw.println("<center>");

		if(LoginServlet.useLoginPanel.equals("normal")){
			pw.println("<b>");
			pw.print("<font size=\"");
			pw.print(loginPanelDesign.getProperty("FONT_SIZE"));
			pw.print("\"> ");
			// SHOW_SMX also picks which report message appears above the details.
			if(loginPanelDesign.getProperty("SHOW_SMX").equals("on")){

				pw.println(bundle.getMessage("SMX_REPORT_HIDDEN"));

			}else{
				pw.println(bundle.getMessage("SMX_REPORT"));
			}
			pw.print("</font>");
			pw.println("</b><br><br>");
		}else{
			pw.println("<b><font size=2>" + bundle.getMessage("SMX_REPORT") + "</font></b><br><br>");
		}

	    // vMsgs must hold at least one element: element 0 is the bold heading and the messages are
	    // printed without escaping.
	    pw.println("<table align=\"center\">");
	    pw.println("<tr><td align=\"center\"><b>");
		if(LoginServlet.useLoginPanel.equals("normal")){
			pw.print("<font size=\"");
			pw.print(loginPanelDesign.getProperty("FONT_SIZE"));
			pw.print("\"> ");
			pw.println(((String)vMsgs.elementAt(0)));
			pw.print("</font>");
		}else{
			pw.println("<font size=2>" + ((String)vMsgs.elementAt(0)) + "</font>");
		}
	    pw.println("</b></td></tr>");
	    // Starts at 1 because element 0 was already printed as the heading.
	    for(int i=1; i<vMsgs.size(); i++) {
		    pw.println("<tr><td align=\"center\">");

			if(LoginServlet.useLoginPanel.equals("normal")){
				pw.print("<font size=\"");
				pw.print(loginPanelDesign.getProperty("FONT_SIZE"));
				pw.print("\"> ");
				pw.println(((String)vMsgs.elementAt(i)));
				pw.print("</font>");
			}else{
				pw.println("<font size=2>" + ((String)vMsgs.elementAt(i)) + "</font>");
			}

		    pw.println("</td></tr>");
	    }
	    pw.println("</table>");

	    pw.println("<br>");
		pw.println("</center>");

		// Closes the header structure chosen above, either the template footer or the inline table
		// rows and the two nested tables.
		if(LoginServlet.useLoginPanel.equals("normal")){
			String strTblFoot = htmlMsgTemplate.setTblFootImgTemp(0);
			pw.print(strTblFoot);
		}else{
			String bgColor1 = "\"#5785AE\"";
			String bgColor2 = "\"#81A4C2\"";
			String bgColor3 = "\"#AAC0D5\"";
			String fontColor = "\"#ffffff\"";
			pw.println("</td>");
			pw.println("</tr>");
			pw.println("</table>");
			pw.println("</td>");
			pw.println("</tr>");
			pw.println("<tr><td bgcolor=" + bgColor3 + " height=\"5\"></td></tr>");
			pw.println("<tr><td bgcolor=" + bgColor2 + " height=\"9\"></td></tr>");
			pw.println("<tr><td bgcolor=" + bgColor1 + " height=\"25\" align=center>");
			pw.print("<font color=" + fontColor + " size=1>");
			pw.print(bundle.getNonEscapeMessage("Copy_pln"));
			pw.println("</font></td></tr>");
			pw.println("</table>");
		}

		pw.println("</div></body></html>");
	}


	/**
	 * %、,、;をエンコードする
	 * @param encodeStr エンコードしたい文字列
	 * @return エンコード後の文字列
	 */
	private String UrlEncode(String encodeStr){
		// Null and empty both give "". '%' is replaced first so that the escapes added for ',' and
		// ';' are not escaped again; e.g. "a%,b;" becomes "a%25%2Cb%3B". None of the three
		// characters is special in a regex, so replaceAll matches them literally.
		if ((encodeStr == null) || (encodeStr.length() == 0)) {
			return "";
		} else {
			String str = encodeStr.replaceAll("%", "%25");
			str = str.replaceAll(",", "%2C");
			str = str.replaceAll(";", "%3B");
			return str;
		}
	}


}
