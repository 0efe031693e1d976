/*
 * Runs a listener thread that accepts one-line login records from a single configured servlet
 * host, registers each valid user with the shared IsbSocketMgr and sends back one reply line. For
 * each connection, run() checks the peer address and splits the line into five comma-separated
 * fields. It then builds a key line and its chained hash, fetches the user's service control list
 * through IsbSystem, validates the fields with checkUserInfo and passes the record to
 * IsbSocketMgr.setUserSocketInfo. The constructor reads the timeout, hash method and servlet
 * address from IsbConfig and binds the server socket that run() uses, so it must finish before
 * start(). The loop stops once IsbThreadInterrupt reports an interrupt.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.caldabex.nanako.common.RO_SCL;

import org.apache.log4j.Logger;

/**
 * Servlet からのログイン情報を受け付ける ServerSocket スレッド
 *
 */
public class IsbServletLoginThread extends Thread {
	static Logger logger = Logger.getLogger(IsbServletLoginThread.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();
	private int port = -1;
	private int iTimeOutMilli = -1;
	private ServerSocket s_sock;
	private IsbSocketMgr sockMgr;
	private String sCryptKind;
	/**
	 * Only peer address allowed to connect; it is compared as an exact string with the socket's
	 * numeric host address.
	 */
	private String sServletIp;

	/**
	 * コンストラクタ
	 * 
	 * @param port
	 *            ServerSocket ポート番号
	 * @throws Exception
	 */
	public IsbServletLoginThread(int port) throws Exception {

		this.port = port;
		// Failures here are logged and signalled through IsbThreadInterrupt rather than rethrown,
		// so the object is still built, and the thread name is set in either case.
		try 
		{
			// パラメータ設定クラスから、タイムアウトの設定値を取得する。
			iTimeOutMilli = IsbConfig.getServletTimeOut();
			sCryptKind = IsbConfig.getCryptMethod();
			sServletIp = IsbConfig.getServletIp();

			sockMgr = IsbSocketMgr.getInstance();
			s_sock = new ServerSocket(port);
			// A timeout of zero makes accept() block without limit, so the loop wakes only for a
			// connection or a socket error.
			s_sock.setSoTimeout(0);
		} catch (Exception e) {
			logger.fatal("Exception on creating thread." + e.getMessage());
			IsbDebug.fatal("Exception on creating thread." + e.getMessage());
			e.printStackTrace();
			try {
				IsbThreadInterrupt.interrupt();
			} catch (SecurityException se) {
				se.printStackTrace();
			}
		}
		setName("IsbServletLoginThread");
	}

	// ソケット受信待ち
	public void run() {

		logger.info("IsbServletLoginThread : Waiting on port " + port);
		IsbDebug.info("IsbServletLoginThread : Waiting on port " + port);
		try {
			while (!IsbThreadInterrupt.isInterrupted()) {
				Socket sock = null;
				try {
					sock = s_sock.accept();
					// A peer that stays silent past this per-connection timeout makes readLine
					// throw SocketTimeoutException, an IOException, so the connection is closed
					// and the loop continues.
					sock.setSoTimeout(iTimeOutMilli);

					if (LOGGER_DEBUG) {
						logger.debug("IsbServletLoginThread Received::address="
								+ sock.getInetAddress() + ":port="
								+ sock.getPort());
					}
					// サーブレットのホスト以外からの接続は切断する
					if (!sock.getInetAddress().getHostAddress().equals(sServletIp)) {
						logger.error("not from servlet host:" + sock.getInetAddress().getHostAddress());
						sock.close();
						continue;
					}

					// Only the first line is read; a stream closed before any line, or an empty
					// line, raises IOException for the catch below.
					BufferedReader br = new BufferedReader(
							new InputStreamReader(sock.getInputStream()));

					String sServData = null;
					String sClientSockIp = null;
					// データブロック受信
					if ((sServData = br.readLine()) != null) {
						if (LOGGER_DEBUG)
							logger.debug("Received data:" + sServData);
					} else {
						throw new IOException("Received data is null");
					}

					if (sServData == null || sServData.equals("")) {
						throw new IOException("Received data is null");
					}

					IsbUserSocketInfo socketInfo = new IsbUserSocketInfo();
					socketInfo.setKeyLine(null);
					socketInfo.setUserSocket(null);

					// "," 区切りで切って、設定する。（設定データ数 5個固定）
					StringTokenizer st = new StringTokenizer(sServData, ",");
					// StringTokenizer treats consecutive commas as one delimiter, so an empty
					// field is not counted: "a,,b,c,d" yields four tokens and is rejected, and a
					// sixth field also fails the count.
					if (st.countTokens() != 5) {
						logger.error("recv data format error:" + sServData);
						if (LOGGER_DEBUG)
							IsbDebug.error("recv data format error:"
									+ sServData);
						sock.close();
						continue;
					}

					// Fields arrive in the fixed order user IP, URL-encoded user id, group id,
					// session id, secret; i selects the setter for each position.
					int i = 0;
					String encodUsrId = "";
					while (st.hasMoreTokens()) {
						switch (i) {
						case 0:
							socketInfo.setUsrIp(st.nextToken());
							i++;
							break;
						case 1:
							encodUsrId = st.nextToken(); // id はURLエンコードされているのでデコードする
							socketInfo.setUsrId(UrlDecode(encodUsrId));
							i++;
							break;
						case 2:
							socketInfo.setGroupId(st.nextToken());
							i++;
							break;
						case 3:
							socketInfo.setSessionId(st.nextToken());
							i++;
							break;
						case 4:
							socketInfo.setSecret(st.nextToken());
							i++;
							break;
						default:
							logger.error("data from servlet format error ");
							if (LOGGER_DEBUG)
								IsbDebug.error("data from servlet format error ");
							sock.close();
							continue;
						}
					}

					// set keyLine data to keyline field
					StringBuffer sbKey = new StringBuffer(1500);
					// The key line uses the still-encoded id token, not the decoded one, together
					// with the session id and secret.
					sbKey.append(encodUsrId);
					sbKey.append(",");
					sbKey.append(socketInfo.getSessionId());
					sbKey.append(",");
					sbKey.append(socketInfo.getSecret());

					String sKeyLine = sbKey.toString();
					sbKey = null;

					// ハッシュ値を作成する。
					String sKeyLineTmp = null;
					// The hash is extended until it is at least as long as the key line, and each
					// round hashes the suffix that starts at the current hash length. With a
					// 40-character hash and a 100-character key line: the whole line gives 40,
					// substring(40) gives 80, substring(80) gives 120, and the loop stops.
					StringBuffer sb = new StringBuffer(1500);
					sb.append(IsbCrypt.getHash(sCryptKind, sKeyLine));
					while (sb.length() < sKeyLine.length()) {
						sKeyLineTmp = sKeyLine.substring(sb.length());
						sb.append(IsbCrypt.getHash(sCryptKind, sKeyLineTmp));
						sKeyLineTmp = null;
					}
					socketInfo.setKeyLine(sb.toString());
					sb = null;
					
					// ユーザに割り当てられたSCLを取得する
					RO_SCL roScl = null;
					// A lookup exception, or a non-empty error code in the returned list, closes
					// the connection without a reply and moves on to the next one.
					try {
						roScl = IsbSystem.getServiceCtrlList(socketInfo
								.getUsrId(), socketInfo.getUsrIp());
					} catch (Exception exc) {
						IsbDebug.info("getServiceCtrlList: Exception on Quering API:"
								+ exc.getMessage());
							sock.close();
						continue;
					}

					// API エラーチェック
					if (roScl.exception.getErrorCode() != null
							&& !roScl.exception.getErrorCode().equals("")) {
						IsbDebug
								.info("getServiceCtrlList: API Error returned :"
										+ roScl.exception.getErrorCode());
							sock.close();
						continue;
					}

					String sRet = null; // サーブレットへの戻り値を格納する。

					// A true result from IsbSystem.isInvalid leads to registration; a false result
					// sends ISB_EC_ACCESSGROUP_INVALID back without registering.
					if (IsbSystem.isInvalid(roScl)) 
					{
						// アクセスグループ情報を格納している有効期限をチェック
						// 問題なければ、セッション管理に必要な情報を取得する。
						Hashtable hServiceList = IsbSystem.SCLtoHashtable(roScl);
						String sSclName = IsbSystem.getServiceName(roScl);
						boolean bCanInternetUse = IsbSystem.getInternetUse(roScl);

						socketInfo.setServiceList(hServiceList);
						socketInfo.setSCLNumber(roScl.group);
						socketInfo.setSCLName(sSclName);
						socketInfo.setInternetCanUse(bCanInternetUse);
						Timestamp t = new Timestamp(new Date().getTime());
						socketInfo.setLoginTime(t);

						if (LOGGER_DEBUG) {
							IsbDebug.debug("ServiceCtrlListName:" + sSclName);
							IsbDebug.debug(socketInfo.toString());
						}

						// socketInfo内容をチェック
						boolean bReturn = checkUserInfo(socketInfo);
						if (!bReturn) {
							IsbDebug.info("invalid register data:"
									+ sClientSockIp);
							sock.close();
							continue;
						}

						synchronized (socketInfo) 
						{
							// Returns "OK," plus the service list name, or an error code string; a
							// non-IO exception it rethrows reaches the outer catch and ends the
							// loop.
							sRet = sockMgr.setUserSocketInfo(socketInfo.getUsrIp(),socketInfo);
						}
					} 
					else 
					{
						sRet = "ISB_EC_ACCESSGROUP_INVALID";
					}

					// The reply is a single line followed by close, so the servlet can read up to
					// the newline.
					BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(
							sock.getOutputStream()));
					wr.write(sRet, 0, sRet.length());
					wr.newLine();
					wr.flush();
					sock.close();
					continue;
				} catch (IOException ioe) {
					logger.error("error on running thread:" + ioe.getMessage());
					IsbDebug
							.error("error on running thread:" + ioe.getMessage());
					ioe.printStackTrace();
					if (sock != null) {
						try {
							sock.close();
							sock = null;
						} catch (Exception e) {
							// ignore
						}
					}
				} catch (InterruptedException inte) {
					logger.error("error on running thread:"
							+ inte.getMessage());
					IsbDebug.error("error on running thread:"
									+ inte.getMessage());
					inte.printStackTrace();
					try {
						sock.close();
						sock = null;
					} catch (Exception e) {
						// ignore
					}
				}
			} // end while
		} catch (Exception e) {
			// Any exception that escapes the inner handlers ends the loop, raises the interrupt
			// through IsbThreadInterrupt and, through finally, closes the listening socket.
			logger.error("error:" + e.getMessage());
			IsbDebug.error("error:" + e.getMessage());
			e.printStackTrace();
			try {
				IsbThreadInterrupt.interrupt();
			} catch (SecurityException se) {
				se.printStackTrace();
			}
		} finally {
			if (s_sock != null) {
				try {
					s_sock.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 登録しようとしているクライアントからのデータを確認する。 確認内容は、IP アドレスとしての有効性、 各データが
	 * null or 空文字列 ではないこと。
	 * 
	 * @param socketInfo
	 *            IsbUserSocketInfo
	 * @return 確認できれば true, できなければ false
	 */
	private boolean checkUserInfo(IsbUserSocketInfo socketInfo) {
		try {
			if (socketInfo.getUsrIp() == null
					|| socketInfo.getUsrIp().equals("")) {
				if (LOGGER_DEBUG)
					logger.debug("registered ip is null");
				return false;
			}
			// getByName throws UnknownHostException for an address it cannot resolve, and the
			// catch below turns that into false; a host name rather than a literal may trigger a
			// DNS lookup. The group id is not checked.
			InetAddress.getByName(socketInfo.getUsrIp());

			if (socketInfo.getUsrId() == null
					|| socketInfo.getUsrId().equals("")) {
				if (LOGGER_DEBUG)
					logger.debug("registered id is null");
				return false;
			}
			if (socketInfo.getSessionId() == null
					|| socketInfo.getSessionId().equals("")) {
				if (LOGGER_DEBUG)
					logger.debug("registered sessionid is null");
				return false;
			}
			if (socketInfo.getSecret() == null
					|| socketInfo.getSecret().equals("")) {
				if (LOGGER_DEBUG)
					logger.debug("registered secret is null");
				return false;
			}
			return true;
		} catch (Exception e) {
			if (LOGGER_DEBUG)
				logger.debug("registered data error:" + socketInfo.getUsrIp()
						+ ":" + socketInfo.getUsrId()
						+ ":" + socketInfo.getSessionId() 
						+ ":" + "***" + ":");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 特殊文字をデコードし、元の文字に戻す 「%2C」 → 「,」 「%25」 → 「%」 「%3B」 → 「;」
	 * 
	 * @param decodeStr
	 *            String デコードするデータ
	 * @return String デコード後のデータ
	 */
	private String UrlDecode(String decodeStr) {
		if (decodeStr == null || decodeStr.length() == 0) {
			return "";
		}
		// "%25" is replaced last, so "%252C" decodes to "%2C" and not to ","; only these three
		// sequences are handled, and null or empty input gives "".
		return decodeStr.replaceAll("%2C", ",").replaceAll("%3B", ";")
				.replaceAll("%25", "%");
	}
}
