/*
 * Fetches a user's service control list (SCL) through NWAPI2, converts its text lines into service
 * entries grouped by address, and reads flags and names from the same result. Callers first call
 * getServiceCtrlList to obtain the RO_SCL, then pass it to SCLtoHashtable, getServiceName,
 * getInternetUse or isInvalid. Each of those four checks the result's error code first and throws
 * when it is non-empty. The two file readers are separate and return a file's lines unchanged.
 * Every method prints the stack trace of a failure and rethrows the same exception, so callers
 * still see the original error.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.co.caldabex.nanako.api.NWAPI2;
import jp.co.caldabex.nanako.common.RO_SCL;

import org.apache.log4j.Logger;

class IsbSystem {

    static Logger logger = Logger.getLogger(IsbSystem.class.getName());
    /**
     * Read once when the class loads, so changing the log level later does not turn these debug
     * blocks on or off.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    
	public static RO_SCL getServiceCtrlList (String sUserLoginId, String sUserIp) throws Exception {

		try {
			// getSCL（SCL取得）APIコール
			NWAPI2		nwapi2 = new NWAPI2 ();
			// Only the login ID goes to the API; sUserIp is used only in the log line below.
			RO_SCL		roScl  = nwapi2.getSCL(sUserLoginId);

			// SCLログ出力
			logger.info ( "ServiceControlList(SCL) for User:"+sUserLoginId+" IP:"+sUserIp );
			// Each serviceControl element is cast to String, so the Vector must hold only strings
			// or the loop throws ClassCastException.
			for (int i=0; i<roScl.serviceControl.size(); i++) {
				String	sScl = (String)roScl.serviceControl.elementAt(i);
				logger.info ( sScl );
			}

			if (LOGGER_DEBUG) {
				IsbDebug.info( "<!-- roScl.group\t\t\t\t = "
						+ roScl.group + "-->");
				for (int i=0; i<roScl.serviceControl.size(); i++) {
					String	sScl = (String)roScl.serviceControl.elementAt(i);
					IsbDebug.info( "<!-- roScl.group.serviceControl\t = "
							+ sScl + "-->" );
				}
				IsbDebug.info( "<!-- roScl.exception.getErrorCode()\t = "
						+ roScl.exception.getErrorCode() + "-->");
			}

			// SCL取得結果
			return roScl;
		} catch (Exception e) {
			// エラーログ出力
            e.printStackTrace ();
            // 例外呼び出し元へ
            throw e;
		}

	}


	/**
	 * Builds a Hashtable that maps a resolved IP address string to a Vector of IsbUserService
	 * entries, one entry per SCL line, kept in list order.
	 */
	public static Hashtable SCLtoHashtable(RO_SCL roScl) throws Exception {

		try {
			// getSCLAPIエラーチェック
			if(roScl.exception.getErrorCode() != null && ! roScl.exception.getErrorCode().equals("") ) {
				throw new Exception("roScl.exception.getErrorCode()=="+roScl.exception.getErrorCode());
			}

			Vector  vApiLines = roScl.serviceControl;
			Hashtable  hRet = new Hashtable ();
			for (int j=0; j<vApiLines.size(); j++) {
				String sServiceLine = (String)vApiLines.elementAt(j);
                StringTokenizer st = new StringTokenizer (sServiceLine, " ");
                IsbUserService isbUserService = null;
                int i = 0;
				// A fifth token reaches the default branch and throws, which fails the whole
				// conversion rather than skipping that line.
				while (st.hasMoreTokens()) {
					switch(i) {
					case 0: // user service protocol
						isbUserService = new IsbUserService ();
                        isbUserService.sProto = st.nextToken ();
						i++;
						break;
					case 1: // user service ip
	                    isbUserService.sIP = st.nextToken ();
						i++;
						break;
					case 2: // user service start port number
	                    // A non-numeric port makes parseInt throw NumberFormatException, which the
	                    // outer catch rethrows.
	                    isbUserService.iStartPort = Integer.parseInt(st.nextToken ());
						i++;
						break;
					case 3: // user service end port number
	                    isbUserService.iEndPort = Integer.parseInt(st.nextToken ());
                        // Only a fourth token switches the entry to range mode, and isMatch then
                        // tests against both bounds.
                        isbUserService.isSinglePort = false;
	                    i++;
                        break;
					default:
						// API format error
						logger.error("getServiceCtrlList() format error ");
						if (LOGGER_DEBUG) {
							IsbDebug.error( "getServiceCtrlList() format error ");
						}
						throw new Exception(
								"getServiceCtrlList() format error");
					}
				}


				// ServiceCtrlListはホスト名で来る可能性がある
				// ホスト名の場合はIPアドレスへ変換する
				InetAddress sclIpAddress = null;
				try {
					// getByName accepts either a host name or a literal address, so both forms end
					// up as the same numeric key.
					sclIpAddress = InetAddress.getByName(isbUserService.sIP);
					logger.info("HostName->IpAddress OK HostName : "
					        	+ isbUserService.sIP + " , IP-Address : "
					        	+ sclIpAddress.getHostAddress());
					if (LOGGER_DEBUG) {
						IsbDebug.info( "HostName->IpAddress OK HostName : "
					        	+ isbUserService.sIP + " , IP-Address : "
					        	+ sclIpAddress.getHostAddress());
					}
				} catch (UnknownHostException uhe) {
					logger.error("HostName->IpAddress err HostName : " + isbUserService.sIP);
					if (LOGGER_DEBUG) {
						IsbDebug.error( "HostName->IpAddress err HostName : " + isbUserService.sIP);
					}
					// A name that cannot be resolved drops only this entry; the remaining lines
					// are still processed.
					continue;
				}
				// The stored address is replaced by its numeric form, so later isMatch calls must
				// pass numeric addresses.
				isbUserService.sIP = sclIpAddress.getHostAddress();

				// Entries that resolve to the same address share one Vector; the put here stores
				// again the Vector that is already mapped.
				if(hRet.containsKey(isbUserService.sIP)) {
					Vector v = (Vector)hRet.get(isbUserService.sIP);
					v.addElement(isbUserService);
					hRet.put(isbUserService.sIP, v);
				} else {
					Vector v = new Vector();
					v.addElement(isbUserService);
					hRet.put(isbUserService.sIP, v);
				}
			}

			// SCL取得結果
			return hRet;

		} catch (Exception e) {
			// エラーログ出力
	    	e.printStackTrace ();
			// 例外呼び出し元へ
	        throw e;
		}

	}


 	/**
	 * This function is returning service name.
  	 *
	 * @param roScl Result of NWAPI::getSCL().
	 * @return String service name.
	 * @exception Exception if errorCode of getSCl is error.
	*/
	public static String getServiceName(RO_SCL roScl) throws Exception {
		// Returns the isbGroupName field after the error-code check, while the debug line prints
		// the group field.
		try {
			//エラーチェック
			if (roScl.exception.getErrorCode() != null &&
					! roScl.exception.getErrorCode().equals("")) {
				throw new Exception("roScl.exception.getErrorCode()=="+roScl.exception.getErrorCode());
			}

			// グループ名を取得します。
			if (LOGGER_DEBUG) {
				IsbDebug.debug("roScl.group:"+roScl.group);
			}
			return roScl.isbGroupName;
		} catch (Exception e) {
			// ERROR ログ出力
	    	e.printStackTrace ();
			// 例外呼び出し元へ
	        throw e;
		}
	}

 	/**
	 * This function is returning internet-use authority
	 *
	 * @param roScl Result of NWAPI::getSCL().
	 * @return true:allow, false:deny.
	 * @exception Exception if errorCode of getSCl is error.
	*/
	public static boolean getInternetUse(RO_SCL roScl) throws Exception {
		// Same error-code rule as SCLtoHashtable; when it passes, the isUseInternet flag is
		// returned as is.
		try {
			//エラーチェック
			if (roScl.exception.getErrorCode() != null &&
					! roScl.exception.getErrorCode().equals("")) {
				throw new Exception("roScl.exception.getErrorCode()=="+roScl.exception.getErrorCode());
			}

			if (LOGGER_DEBUG) {
				IsbDebug.debug("roScl.group:"+roScl.group);
			}
			return roScl.isUseInternet;
		} catch (Exception e) {
			// ERROR ログ出力
	    	e.printStackTrace ();
			// 例外呼び出し元へ
	        throw e;
		}
	}


 	/**
	 * This function is returning isInvalid
	 *
	 * @param roScl Result of NWAPI::getSCL().
	 * @return isInvalid of roScl.
	 * @exception Exception if errorCode of getSCl is error.
	*/
	public static  boolean isInvalid(RO_SCL roScl) throws Exception {
		// Throws on a non-empty error code; otherwise returns the isInvalid flag from the SCL
		// result.
		try {
			//エラーチェック
			if (roScl.exception.getErrorCode() != null &&
					! roScl.exception.getErrorCode().equals("")) {
				throw new Exception("roScl.exception.getErrorCode()=="+roScl.exception.getErrorCode());
			}

			// 情報を取得
			if (LOGGER_DEBUG) {
				IsbDebug.debug("roScl.group:"+roScl.group+", roScl.isInvalid:"+roScl.isInvalid);
			}
			return roScl.isInvalid;
		} catch (Exception e) {
			// ERROR ログ出力
	    	e.printStackTrace ();
			// 例外呼び出し元へ
	        throw e;
		}
	}


    /**
     * 指定されたファイルより、サービスサブネット設定を
     * 読み込みます
     *
     * @param fSubnetFile 対象ファイル
     * @return Vector サービスサブネット設定 (各行の文字列)
     */
    public static Vector getServiceSubnetList (File fSubnetFile) throws Exception {

        // Stays null if opening fails, for example when the file is missing, so the finally block
        // skips close.
        FileReader fr = null;
        try {
            Vector      vRet = new Vector ();

            fr = new FileReader (fSubnetFile);
            LineNumberReader lnr = new LineNumberReader (fr);

            String sLine = null;
            // readLine strips line terminators and returns null only at end of file, so blank
            // lines are kept as empty strings in file order.
            do {
                sLine = lnr.readLine ();
                if (sLine != null) {
                    // ルールを取得
                    if (LOGGER_DEBUG) {
                        IsbDebug.debug("getServiceSubnetList:"+sLine);
                    }
                    vRet.add (sLine);
                }
            } while (sLine != null);

            return vRet;

        } catch (Exception e) {
            e.printStackTrace ();
            throw e;
        } finally {
            // Closes the reader whether reading succeeded or threw.
            if (fr != null) fr.close ();
        }

    }


    /**
     * 指定されたファイルより、サービスIP設定を
     * 読み込みます
     *
     * @param fIpFile 対象ファイル
     * @return Vector サービスIP設定 (各行の文字列)
     */
    public static Vector getServiceIpList (File fIpFile) throws Exception {

        // Same pattern as getServiceSubnetList: every line of the file, in order, with the reader
        // closed in finally.
        FileReader fr = null;
        try {
            Vector      vRet = new Vector ();

            fr = new FileReader (fIpFile);
            LineNumberReader lnr = new LineNumberReader (fr);

            String sLine = null;
            do {
                sLine = lnr.readLine ();
                if (sLine != null) {
                    // ルールを取得
                    if (LOGGER_DEBUG) {
                        IsbDebug.debug("getServiceIpList:"+sLine);
                    }
                    vRet.add (sLine);
                }
            } while (sLine != null);

            return vRet;

        } catch (Exception e) {
            e.printStackTrace ();
            throw e;
        } finally {
            if (fr != null) fr.close ();
        }

    }
}
