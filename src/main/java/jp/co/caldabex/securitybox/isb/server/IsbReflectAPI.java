/*
 * Serves a small plain-text control endpoint. GET and POST both run doPost, which reads the METHOD
 * and RESULT parameters and dispatches on the method name in drive. It answers with a status line
 * followed by an echo of the call. Recognized names either switch NWAPI_DataManager's primary stop
 * flag on or off and also send the new state over a TCP socket through sendMessage, or reload the
 * login panel design. Any other name raises NoSuchMethodException, whose text becomes the status
 * line. Timing marks go into a TimeStamp kept on the request.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.MissingResourceException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.api.data.NWAPI_DataManager;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*
 * NWAPI_dataManager への、Method&Argのインジェクションをする
 *
 *
 */
public class IsbReflectAPI extends HttpServlet {
	protected static Logger logger = Logger.getLogger(IsbReflectAPI.class.getName());
	protected static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	protected static boolean LOGGER_INFO  = logger.isInfoEnabled();

    /**
     * init saves the config so logDebug can report the servlet name.
     */
    protected ServletConfig config;
    protected ServletContext context;

    // -----------------------------------------------------
    // 初期化処理
    // -----------------------------------------------------
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        this.config = config;
        this.context = config.getServletContext();
    }
 
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    	long startTime = System.currentTimeMillis();
		TimeStamp ts = new TimeStamp(Level.WARN,8);
		ts.add("#### ReflectAPI Process Start");
		// The TimeStamp is stored on the request under TIMESTMP so code reached during this
		// request can add marks. ts.out() emits them at the end.
		req.setAttribute("TIMESTMP",ts);

	    if( LOGGER_INFO ) logger.info("******** " + new Date(startTime).toString() + " ********");
		logDebug(req); // リクエスト情報をデバッグ出力

		String method = req.getParameter("METHOD");
		String args = "";
		String result = req.getParameter("RESULT");

		if(method  == null) method  = "";
		if(args == null) args = "";
		if(result    == null) result    = "";

		if( LOGGER_DEBUG ){
			logger.debug( "<METHOD>: " + method  );
			logger.debug( "<ARGS>: " + args );
			logger.debug( "<RESULT>: " + result  );
		}
		// アクセス開始
		Object obj = null;

		// 正常時のメッセージ
		String msg = null;
		// On failure the exception's toString replaces "success" as the first response line. No
		// error HTTP status is set, so the caller must read the body to tell outcomes apart.
		try {
			// メソッド名に応じた処理を実行
			obj = drive( method, args, result );
			msg = "success";
		} catch( Exception ex ){
			// データ取得失敗
			msg = ex.toString();
			logger.error( "データ取得失敗: " + req.getRemoteHost() + "; " + result + " = " + method + "( " + args +" )" );
			ex.printStackTrace();
		}

		// レスポンス作成
		String data = msg + "\r\n" + result + "=" + method + "(" + args +")\r\n";
		// getBytes uses the platform default charset. The content length is taken from these same
		// bytes, so the header always matches the body.
		byte[] buff = data.getBytes();

		// レスポンス処理
		res.setContentType("text/plain");
		res.setContentLength(buff.length);
		
		setCacheControl(res);
		ServletOutputStream out = res.getOutputStream();

		// ストリームへ出力
		out.write(buff);
		out.flush();
		out.close();
		
		ts.add("#### " + method + "() ReflectAPI Process End Time[ms]");
		ts.out();
    }

	/*
	 * メソッド名に応じた処理部
	 */
	protected Object drive(String method, String args, String result) throws Exception {
		Object obj = null;

		if(LOGGER_INFO) logger.info(result + " = " + method + "( " + args + " )");


		// Each recognized name returns null right away. obj is never assigned in this method, so
		// only unmatched names reach the throw below.
		if(method.equals("primaryStopFlagON")){
			NWAPI_DataManager.getInstance().primaryStopFlagON();
			sendMessage("NWAPI2.REFLECTAPI=ON");
	        return null;
		}else if(method.equals("primaryStopFlagOFF")){
			NWAPI_DataManager.getInstance().primaryStopFlagOFF();
			sendMessage("NWAPI2.REFLECTAPI=OFF");
	        return null;
		}else if(method.equals("getDESIGN")){
			LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
	        loginPanelDesign.reload();
	        return null;
		}

		if(obj == null) throw new NoSuchMethodException();

		return obj;
	}
	
	protected void setCacheControl( HttpServletResponse res ){
		res.setHeader( "Cache-Control", "no-cache" );
		res.setHeader( "Pragma", "no-cache" );
		res.setDateHeader( "Expires", 0 );
	}

	/*
	 * リクエスト・Headerの内容をoutput
	 */
	protected void logDebug(HttpServletRequest req) {
		if (!LOGGER_DEBUG) return;

		logger.debug("<Method>     : " + req.getMethod());
		logger.debug("<RequestURI> : " + req.getRequestURI());
		logger.debug("<Protocol>   : " + req.getProtocol());
		int i = 0;
		// Headers are numbered in the order the container enumerates them, starting at 0.
		for (Enumeration enume = req.getHeaderNames(); enume.hasMoreElements();) {
			String name = (String) enume.nextElement();
			String value = req.getHeader(name);
			String data = name + ": " + value;
			logger.debug("<Header[" + i + "]>  : " + data);
			i++;
		}
		logger.debug("<RequestURL> : " + req.getRequestURL());
		logger.debug("<Scheme>     : " + req.getScheme());
		logger.debug("<ServerName> : " + req.getServerName());
		logger.debug("<ServerPort> : " + req.getServerPort());
		logger.debug("<ContextPath>: " + req.getContextPath());
		logger.debug("<ServletPath>: " + req.getServletPath());
		logger.debug("<PathInfo>   : " + req.getPathInfo());
		logger.debug("<QueryString>: " + req.getQueryString());
		logger.debug("<RemoteHost> : " + req.getRemoteHost());
		logger.debug("<ServletName>: " + config.getServletName());
		logger.debug("<Secure>     : " + req.isSecure());

	}

    /*---------------------------------------------------------
    /※　機能　⇒　Socket通信でNanakoあて処理停止モードにするメッセージ送信
    /　
    /　引数	 ⇒　　ステータス(ON or OFF)
    /　戻り値 ⇒　無し
    /-------------------------------------------------------*/
    private void sendMessage(String strAuthFlag) {

        String sSendIP = null;
        try {
			// If the lookup fails, sSendIP stays null. The Socket constructor then targets the
			// loopback address.
			sSendIP = IsbConfig.getIsbServerIp();
		} catch (MissingResourceException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        int iSendPort = IsbConfig.getNwApiRestPort();

		Socket socket = null;
		try{

			int iTimeOut = IsbConfig.getServletTimeOut();
			//ソケット作成
			socket = new Socket(sSendIP,iSendPort);
			socket.setSoTimeout(iTimeOut);
			//ソケットへの書き込み用ライター
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

			//書き込みバッファにセット
			wr.write(strAuthFlag, 0, strAuthFlag.length());
			wr.newLine();
			wr.flush(); //バッファから出力
			wr.close(); //ライターを閉じる
			socket.close(); //ソケットを閉じる

		}
		catch(IOException io){
			// Send failures are only logged, so drive still returns normally and the response
			// still reports success after the stop flag itself was changed.
			io.printStackTrace();
			logger.error("IOException on Querying ISB Server" +  io.getMessage());
		}
		finally{
			if(socket != null)try{socket.close();}catch(IOException e){}
		}

	}
}
