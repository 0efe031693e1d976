/*
 * Renders the news page that follows a login as a complete HTML document. doGet requires an
 * existing HTTP session that holds an IsbKeep under ISB_KEEP, and fetches news for its login id
 * through NWAPI2. It then writes the header, news rows, account status lines (last access,
 * password expiry, date lock, service list name) and footer. Each part is written in one of two
 * layouts, chosen by whether LoginServlet.useLoginPanel is "normal". Localized text comes from a
 * MessageBundle built from three base names and the request locale. After rendering, the
 * CLIENT_ENV_ISB session attribute is removed.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.NWAPI2;
import jp.co.caldabex.nanako.common.CNSTD;
import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.hybrid.HtmlMsgTemplate;

import org.apache.log4j.Logger;

/**
 * ニュース表示ページを返す Servlet class
 */
public class IsbNewsServlet extends HttpServlet {

	static Logger logger = Logger.getLogger(IsbNewsServlet.class.getName());
	/**
	 * Both flags are read once at class load, so later changes to the log4j level do not switch
	 * this class's debug or info output on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO  = logger.isInfoEnabled();

	// 変数
	protected static final String[] baseNames = {"msg/login", "msg/hybrid",
	                                             CNSTD.MSG_BASE_NAME };
	/**
	 * The instance returned by LoginPanelDesign.GetInstance() supplies SHOW_SMX and FONT_SIZE.
	 * IsbReflectAPI's getDESIGN command calls reload() on the instance from the same method.
	 */
	private static LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();

	/**
	 * GETメソッドで呼ばれるメソッド
	 *
	 * @param   req  httpRequest
	 * @param   res  httpResponse
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException {

		PrintWriter pw = null;
		MessageBundle bundle = new MessageBundle(baseNames, req.getLocale());
		
		// The response charset comes from the bundle's "charset" entry, not from the request. It
		// is used both for the Content-Type header and for the meta tag written later.
		String charSet = bundle.getMessage( "charset" );
		HtmlMsgTemplate htmlMsgTemplate = new HtmlMsgTemplate(req.getLocale());

		try {
			// コンテンツタイプを設定
			res.setContentType("text/html;charset=" + charSet);
			pw = res.getWriter();

		   //HttpSession セッション取得
			HttpSession session = req.getSession(false);
			// The page can only be shown inside an already established session. A ServletException
			// thrown in this block is caught below and turned into a 500 response.
			if (session == null) {
				logger.fatal("getSession(false) failed on doFinish(fatal error)");
				throw new ServletException("session error");
			}
			ClientEnv_keep clEnv = (ClientEnv_keep) session.getAttribute("CLIENT_ENV_ISB");
			if (clEnv == null) {
				// 再表示の時は表示後に削除済みなので、リクエストから作成する
				clEnv = new ClientEnv_keep(req);
			}
			// imgBase prefixes the client's IMG_BASE property with LoginServlet.codeBase.
			String imgBase = LoginServlet.codeBase + clEnv.getProperty("IMG_BASE");

			final IsbKeep isbKeep = (IsbKeep)session.getAttribute("ISB_KEEP");
			if(isbKeep == null){
				logger.fatal("getting IsbKeep failed(fatal error)");
				throw new ServletException("session error");
			}

			final String sServiceListName = isbKeep.sServiceListName;

			NWAPI2 nwapi2 = new NWAPI2();
			// With debug logging on, entries 0 to 6 are logged, so at that level newsData needs at
			// least seven entries. An ArrayIndexOutOfBoundsException would land in the generic
			// Exception handler.
			RO_NEWS NEWS = nwapi2.getNews(isbKeep.sLoginId);
			if(LOGGER_DEBUG){
                logger.debug("NEWS.newsData[0].toString():" + NEWS.newsData[0].toString());
                logger.debug("NEWS.newsData[1].toString():" + NEWS.newsData[1].toString());
                logger.debug("NEWS.newsData[2].toString():" + NEWS.newsData[2].toString());
                logger.debug("NEWS.newsData[3].toString():" + NEWS.newsData[3].toString());
                logger.debug("NEWS.newsData[4].toString():" + NEWS.newsData[4].toString());
                logger.debug("NEWS.newsData[5].toString():" + NEWS.newsData[5].toString());
                logger.debug("NEWS.newsData[6].toString():" + NEWS.newsData[6].toString());
			}
			pw.println("<html>");
			pw.println("<head>");
			pw.println("<title>");
			// title_hidden is chosen only when SHOW_SMX is "on" and the panel mode is "normal".
			// Every other combination gets "title".
			if(loginPanelDesign.getProperty("SHOW_SMX").equals("on")
					&& LoginServlet.useLoginPanel.equals("normal")){
				pw.println(bundle.getMessage("title_hidden"));
			}else{
				pw.println(bundle.getMessage("title"));
			}
			pw.println("</title>");
			pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charSet + "\">");
			pw.println("</head>");
			pw.println("<script language=\"JavaScript\" src=\"" + req.getContextPath() + "/IsbScript.js\"></script>");
			pw.println("<body bgcolor=\"#FFFFFF\" text=\"#000000\" onLoad=\"init()\">");
			pw.println("<div align=\"center\">");


			// *********************************************
			// テーブルに使用するCSSを設定
			// *********************************************
			if(LoginServlet.useLoginPanel.equals("normal")){
				String strTblCSS = htmlMsgTemplate.setCSSTemp();
				pw.println(strTblCSS);
			}

			// *********************************************
			// テーブルヘッダ部の設定
			// *********************************************
			if(LoginServlet.useLoginPanel.equals("normal")){
				    // In normal mode, CSS, header and footer come from HtmlMsgTemplate with index
				    // 0. The other branch hand-builds a table of fixed color bands, sized by the
				    // client's HEAD_pln and MAIN_pln width and height properties.
				    String strTblHead = htmlMsgTemplate.setTblHeadImgTemp(0);
				    pw.println(strTblHead);
			}else{
					//色設定
					String bgColor1="\"#5785AE\"";
					String bgColor2="\"#81A4C2\"";
					String bgColor3="\"#AAC0D5\"";
					String fontColor="\"#ffffff\"";

					pw.println("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\">");
					pw.print("<tr><td bgcolor=\"#ffffff\" width=\"");
					pw.print(clEnv.getProperty("HEAD_pln_W"));
					pw.print("\" height=\"");
					pw.print(clEnv.getProperty("HEAD_pln_H"));
					pw.println("\" align=center></td></tr>");
					pw.println("<tr><td bgcolor="+bgColor1+" height=\"19\" align=center>");
					pw.print("<b><font color="+fontColor+" size=2>");
					pw.print(bundle.getMessage("Title_pln"));
					pw.println("</font></b></td></tr>");
					pw.println("<tr><td bgcolor="+bgColor2+" height=\"9\"></td></tr>");
					pw.println("<tr><td bgcolor="+bgColor3+" height=\"5\"></td></tr>");
					pw.print("<tr><td><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"");
					pw.print(clEnv.getProperty("MAIN_pln_W"));
					pw.print("\" height=\"");
					pw.print(clEnv.getProperty("MAIN_pln_H"));
					// This inner table and the outer table opened above stay open until the footer
					// branch for the same mode closes them.
					pw.println("\">");
			}

			// *********************************************
			// テーブル空白行の設定
			// *********************************************
			pw.println("<tr>");
			pw.println("<td>");

			// *********************************************
			// テーブルデータ部分の設定
			// *********************************************
			pw.println("<center>");
			//SMXお知らせ
			if(LoginServlet.useLoginPanel.equals("normal")){
				pw.print( "<b>");
				
				pw.print("<font size=\"" );
				pw.print(loginPanelDesign.getProperty("FONT_SIZE"));
				pw.print( "\"> ");
	    		// SHOW_SMX "on" swaps the report heading for SMX_REPORT_HIDDEN, mirroring the
	    		// title choice. Outside normal mode, SMX_REPORT is always used.
	    		if(loginPanelDesign.getProperty("SHOW_SMX").equals("on")){
					pw.print( bundle.getMessage("SMX_REPORT_HIDDEN") );
				}else{
					pw.print( bundle.getMessage("SMX_REPORT") );
				}
	    		pw.print( "</font>");
				pw.print( "</b><br><br>");
	    	} else {
				pw.println( "<b><font size=2>" + bundle.getMessage("SMX_REPORT") + "</font></b><br><br>");
			}

			pw.println("<table align=\"center\">");
			pw.println("<tr><td align=\"center\"><b>");
			// newsData[0] is written bold and centered as the heading row. The loop below starts
			// at index 1 and writes the remaining entries as plain rows.
			if(LoginServlet.useLoginPanel.equals("normal")){
				pw.print("<font size=\"");
				pw.print(loginPanelDesign.getProperty("FONT_SIZE"));
				pw.print("\"> " + NEWS.newsData[0]+"</font>");
			}else{
				pw.println("<font size=2>" + NEWS.newsData[0]+"</font>");
			}
			pw.println("</b></td></tr>");

			for(int i = 1; i < NEWS.newsData.length; i++){
				pw.println("<tr><td>");
				if(LoginServlet.useLoginPanel.equals("normal")){
					pw.print("<font size=\"");
					pw.print(loginPanelDesign.getProperty("FONT_SIZE"));
					pw.print("\"> " +  NEWS.newsData[i]+"</font>");
				}else{
					pw.print("<font size=\"2\">" +  NEWS.newsData[i]+"</font>");
				}
				pw.println("</td></tr>");
			}
			pw.println("</table><br>");
			if(!LoginServlet.useLoginPanel.equals("normal")){
				pw.println("<font size=2>");
			}else{
				pw.println("\t\t<font size=\"");
				pw.println(loginPanelDesign.getProperty("FONT_SIZE"));
				pw.println("\"> ");
			}

			// The login id is inserted into SMX_OK_ACCESS wrapped in <b> tags.
			pw.println( bundle.getInsertTagMessage("SMX_OK_ACCESS", isbKeep.sLoginId, "<b>", "</b>") + "<br>");

	        // 前回アクセス日時表示
	        if (isbKeep.sLastDT != null && !isbKeep.sLastDT.equals("")){
				// 初回表示対応
				if (!isbKeep.sLastDT.startsWith("1970")) {
					pw.print( bundle.getMessage( "LBL_LAST_DATE" ) + " " );
					pw.println( isbKeep.sLastDT.substring( 0, isbKeep.sLastDT.lastIndexOf('.') ) + "<br>" );
				} else {
					pw.println( bundle.getMessage( "SMX_1ST_LOGIN" ) + "<br>" );
				}
	        }

	        // パスワード有効期限
	        // パスワード有効期限が無期限(-1)ならばメッセージを出さない.
	        if (isbKeep.sPswdterm != -1){
	        	if(LOGGER_DEBUG){
	        		logger.debug("IsbNewsServlet:isbKeep.sPswdterm          ---> " + isbKeep.sPswdterm );
	        	}
	        	// sPswdterm is compared with System.currentTimeMillis(), so it holds an expiry
	        	// instant in epoch milliseconds. A negative difference means already expired, and
	        	// under 86400000 ms (one day) means it expires today. For example, 216000000 ms
	        	// left is 2.5 days, and integer division shows 2.
	        	long term = isbKeep.sPswdterm - System.currentTimeMillis(); // ミリ秒での「あと」の期間.
		        pw.print( bundle.getMessage( "LBL_PSWD_TERM" ) + " " );
		        if ( term < 0 ){
					pw.print("<font color=\"#FF0000\"><b>" + bundle.getMessage("SMX_PSWD_NOW") +"</b></font>");
		        } else if ( term < 86400000L ){
					pw.print("<font color=\"#FF0000\"><b>" + bundle.getMessage("SMX_PSWD_TODAY") +"</b></font>");
				} else {
			        term = term / 86400000L;// 日数
					pw.print("<font color=\"#FF0000\">" + bundle.getMessage("SMX_PSWD_TERM", Integer.toString((int)term)) +"</font>");
		        }
		        pw.println("<br>");
	        }

	        // 日付によるユーザロック
	        if (isbKeep.sDateLock != null && !isbKeep.sDateLock.equals("")){
	        	if(LOGGER_DEBUG){
	        		logger.debug("IsbNewsServlet:isbKeep.sDateLock          ---> " + isbKeep.sDateLock );
	        	}
	        	// sDateLock holds a remaining day count as text. A non-numeric value makes
	        	// parseInt throw NumberFormatException, which reaches the generic Exception
	        	// handler.
	        	final int remainDay = Integer.parseInt(isbKeep.sDateLock);
		        pw.print( bundle.getMessage( "LBL_DATE_LOCK" ) + " " );
		        if ( remainDay == 0 ){
		            pw.print("<font color=\"#FF0000\"><b>");
		            pw.print(bundle.getMessage("SMX_PSWD_TODAY"));
		            pw.print("</b></font>");
		        } else {
		            pw.print("<font color=\"#FF0000\">");
		            pw.print(bundle.getMessage("SMX_PSWD_TERM", Integer.toString(remainDay)));
		            pw.print("</font>");
		        }
		        // Zero days uses the same "today" message as password expiry, and any other count
		        // uses the same SMX_PSWD_TERM text.
		        pw.println("<br>\n");
	        }

			pw.println(bundle.getInsertTagMessage("SMX_ISB_NAME", sServiceListName, "<b>", "</b>"));

			// Both branches close the font tag opened after the news table.
			if( !LoginServlet.useLoginPanel.equals("normal") ){
				pw.println("</font>");
			}else{
				pw.println("</font>");
			}
			pw.println("</center>");

			// *********************************************
			// テーブルフッタ部分の設定
			// *********************************************
			if( LoginServlet.useLoginPanel.equals("normal") ){
			    String strTblFoot = htmlMsgTemplate.setTblFootImgTemp(0);
			    pw.print(strTblFoot);
			}else{
					String bgColor1="\"#5785AE\"";
					String bgColor2="\"#81A4C2\"";
					String bgColor3="\"#AAC0D5\"";
					String fontColor="\"#ffffff\"";

					pw.println("</td>");
					pw.println("</tr>");
					pw.println("</table>");
					pw.println("</td>");
					pw.println("</tr>");
					pw.println("<tr><td bgcolor="+bgColor3+" height=\"5\"></td></tr>");
					pw.println("<tr><td bgcolor="+bgColor2+" height=\"9\"></td></tr>");
					pw.println("<tr><td bgcolor="+bgColor1+" height=\"25\" align=center>");
					pw.print("<font color="+fontColor+" size=1>");
					pw.print(bundle.getNonEscapeMessage("Copy_pln"));
					pw.println("</font></td></tr>");
					pw.println("</table>");
			}

			pw.println("</div></body></html>");

			// Removing the attribute only after a successful render means a later request rebuilds
			// the client environment from the request itself.
			session.removeAttribute("CLIENT_ENV_ISB");

			// データを出力
			pw.flush();
			pw.close();
		}
		catch (IOException ioe) {
			logger.error("IOException:" + ioe.getMessage());
			ioe.printStackTrace();
			throw ioe;
		}
		catch (ServletException se) {
			logger.error("ServletException:" + se.getMessage());
			// Only ServletException produces an error status. IOException is logged and rethrown,
			// and other exceptions are only logged, leaving whatever output was already written.
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		catch(Exception exception){
			logger.error("IOException:" + exception.getMessage());
			exception.printStackTrace();
		}
		finally {
		    // The writer may already be closed by the normal path; closing again here covers exits
		    // through any catch.
		    try{if (pw != null)pw.close();}catch(Exception ignore){}
		}
	}
}
