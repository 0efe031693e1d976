package jp.co.caldabex.securitybox.isb.server;

import java.net.Socket;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class holds the key of the certified ISB-Client and provides the certification
 * related functions.
 *
 * Class name: IsbAuthMgrAbstract
 * Summary : ISB services open control class via connected user(ISB Client).
 */
public abstract class IsbAuthMgrAbstract implements IsbAuthMgrInterface {

	protected static final Logger logger = Logger.getLogger(IsbAuthMgrAbstract.class.getName());		// Log4J Log basic feature class name Store
	protected static final boolean LOGGER_DEBUG = logger.isDebugEnabled();							// Log4J DEBUG Level available defined in
	protected static final boolean LOGGER_INFO = logger.isInfoEnabled();							// Log4J INFO  Level available defined in

	// Member Variable
	protected static final int _iUserLoginTimeout = IsbConfig.getUserLoginTimeout();			// The timeout value of the drop out from the application login ISB server
	protected static final int _iUserMaxLoginTime = IsbConfig.getUserMaxLoginTime();		// The timeout value of the drop out from the application universal login ISB server
	protected static final int _iAuthTimeout = IsbConfig.getAuthTimeOut();							// Timeout value
	/**
	 * Appended to each challenge before the comparison in checkData, so the applet's decrypted
	 * reply must end with this same value.
	 */
	protected static final String _sSecret	= IsbConfig.getIsbSecret();			// Shared secret appended to the challenge


	/**
	 * [Certified user and the existence of service access to the Inspection]
	 *
	 * If- Client has already been certified, in accordance with the setting of ISB-Service will be
	 * open.If it does not approved, it is to check the availability of authentication to display challenge to the Applet screen.
	 *
	 * [Flow]
	 * 1.If you can approve certification, service access and accuracy check
	 * 2.The existence / nonexistence of unauthenticated user may take
	 * 3.The existence / may perform a test such as the timeout
	 * 4.Do not approved certification, do the Applet certification process of communication department
	 *
	 *
	 * @param sProtocol Protocol(Https, Https etc.)
	 * @param sSrcIp Request Client Source IP
	 * @param sDstIp Request Destination IP
	 * @param sDstPort Request Destination Port
	 *
	 * @return true:certification, false:uncertified
	 *
	 * @throws Exception
	 */
	@Override
	public abstract boolean checkAuthClient(String sProtocol, String sSrcIp, String sDstIp, String sDstPort, boolean bCheck) throws Exception;


	//-------------------------------------------------------------------------------------------

	/**
	 * Checks whether the destination may be accessed by the user.
	 *
	 * The destination is looked up in the ISB-Service IP list and then in the ISB-Service Subnet list.
	 * If it is in neither, access is allowed only when the user may use the internet.
	 * Otherwise the user's allowed services decide.
	 *
	 * @param userSocketInfo Service Control
	 * @param sProto Protocol
	 * @param sSrcIp source IP (Client Ip)
	 * @param sDstIp Destination IP
	 * @param sDstPort Destination Port
	 *
	 * @return true:permission target, false:access denied subject
	 */
	protected final boolean isRangeIsbServiceList(IsbUserSocketInfo userSocketInfo, String sProto, String sSrcIp, String sDstIp, String sDstPort) {
	    
	    boolean bInServiceIp = false;
	    boolean bInServiceSubnet = false;

		try {
		    // Allow enforcement check for the purpose of
		    // Check for Service IP is listed and
		    // No Service IP and InternetCanUse Service IP if it is, the subnet list
		    // In case you return confirming the available
		    if ( IsbServiceIp.isMatch(sDstIp) == true ) {
		    	if ( LOGGER_DEBUG ) {
		    		logger.debug("IsbServiceIp Match:(Src:" + sSrcIp + ", Dst:" + sDstIp + "/" + sDstPort);
		    		IsbDebug.info("IsbServiceIp Match:" + "(Src:" + sSrcIp + ", Dst:" + sDstIp + "/" + sDstPort);
		    	}
		    	bInServiceIp = true;
		    }

			// The subnet list is consulted only when the exact IP list has no match.
			if ( bInServiceIp == false ) {				// Service IP have not been listed
	   		    if ( IsbServiceSubnet.isMatch(sDstIp) == true ) {
	   		    	if ( LOGGER_DEBUG ) {
	   		    		logger.debug("IsbServiceSubnet Match:(Src:" + sSrcIp + ", Dst:" + sDstIp + "/" + sDstPort);
	   		    		IsbDebug.info("IsbServiceSubnet Match:" + "(Src:" + sSrcIp + ", Dst:" + sDstIp + "/" + sDstPort);
	   		    	}
	   		    	bInServiceSubnet = true;
	   		    }

			}

			// If you are not listed in the service
			if ( bInServiceIp == false && bInServiceSubnet == false ) {
				// A destination in neither list is allowed only to users with internet use. For
				// other users it falls through to the denial below.
				if ( userSocketInfo.getInternetCanUse() == true ) {
					if ( LOGGER_DEBUG ) {
						IsbDebug.info("Outer ISB-Service Subnet Access: client querying...");
					}
					return true ;
				}
			}

			if ( bInServiceIp || bInServiceSubnet ) {

				// A destination in either list must also appear in the user's own services with a
				// matching protocol and port.
				boolean bAllowed = this.checkAllowedService(userSocketInfo, sProto, sSrcIp, sDstIp, sDstPort);
				if ( bAllowed == false ) {
					logger.info("this service not allowed for " + userSocketInfo.getUsrId());
					if ( LOGGER_DEBUG ) {
						IsbDebug.info("this service not allowed for " + userSocketInfo.getUsrId());
					}

					return false ;
				}

			} else {
				if ( LOGGER_DEBUG ) {
					logger.debug("Outer ISB-Service Subnet Access to :" + sDstIp + " denied");
					IsbDebug.info("Outer ISB-Service Subnet Access to :" + sDstIp + " denied");
				}

				return false ;
			}

			return true ;

		} catch (Exception e) {
			// Any exception, including a non-numeric port from checkAllowedService, denies access.
			logger.error("isRangeIsbServiceList Exception(" + e.getMessage() +  ") " + userSocketInfo.getUsrId());
			if ( LOGGER_DEBUG ) {
				IsbDebug.error("isRangeIsbServiceList Exception(" + e.getMessage() +  ") " + userSocketInfo.getUsrId());
			}

			return false;
		}
	}


	/**
	 * Authenticated service was to decide the client accessible
	 *
	 * Returns true if one of the user's services for sDstIp matches the protocol and sDstPort.
	 *
	 * @param userSocketInfo Client information
	 * @param sProto Protocol
	 * @param sSrcIp Client Source Ip
	 * @param sDstIp Already set the Destination IP
	 * @param sDstPort Destination Port
	 *
	 * @return true: access permitted, false: Access Denied
	 *
	 * @throws Exception
	 */
	protected final boolean checkAllowedService(IsbUserSocketInfo userSocketInfo, String sProto,
						String sSrcIp, String sDstIp, String sDstPort) throws Exception {

		if ( LOGGER_DEBUG ) {
			logger.debug("checkAllowedService() User: " + userSocketInfo.getUsrId() +
					" dest:" + sProto + "," + sDstIp + "," + sDstPort + " (src:" + sSrcIp + ")");
		}

		Hashtable hServices = userSocketInfo.getServiceList();
		// The user's services are keyed by the exact destination IP string, so a destination
		// matched only through a subnet still needs its own entry here.
		if ( !hServices.containsKey(sDstIp) ) {
			logger.error("this service not allowed for " + userSocketInfo.getUsrId() + " (dest-ip not found in internal list)");
			if ( LOGGER_DEBUG ) {
				IsbDebug.error("this service not allowed for " + userSocketInfo.getUsrId() + " (dest-ip not found in internal list)");
			}

		    return false;
		}

		Vector vAllowService = (Vector)hServices.get(sDstIp);
	
		boolean bAllow = false;
			// Scans from the last service to the first and stops at the first match. Order does
			// not change the result.
			for (int i = (vAllowService.size() -1); i >= 0; i--) {
				IsbUserService isbUserService = (IsbUserService)vAllowService.elementAt(i);
				if ( LOGGER_DEBUG ) {
					logger.debug("checkAllowedService() User: " + userSocketInfo.getUsrId() +
							", service:" + isbUserService.toString());
				}
				// parseInt throws NumberFormatException for an empty or non-numeric port, which
				// isRangeIsbServiceList turns into a denial.
				bAllow = isbUserService.isMatch(sProto, sDstIp, Integer.parseInt(sDstPort));
				if (bAllow) {
					return true;
				}
			}

		return false;
		}


	/**
	 * 
	 * When the client through Applet communications are terminated, to check, returns true
	 *
	 * @return True: Already, False: Alive
	 */
	protected final boolean isAppletSocketClose(Socket socket) {

		// Shutdown of either direction counts as closed because the exchange must write and then
		// read. The socket must not be null.
		if ( socket.isClosed() ) {		// Already Closed
			logger.info("isAppletSocketClose :socket.isClosed = true");
			return true;
		} else if ( socket.isInputShutdown() ){		// Client socket already shutdown
			logger.error("isAppletSocketClose :socket.isInputShutdown = true");
			return true;
		} else if ( socket.isOutputShutdown() ){	// Server in socket shutdown
			logger.error("isAppletSocketClose :socket.isOutputShutdown = true");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Client login was the time-out check
	 * 
	 * To check the timeout from the login login time of ISB-Client in order to prevent interrupted the
	 * Login is ISB-Server times up.
	 *
	 * @param srcIp Registered source IP
	 * @param loginTime Registered Accounting Time
	 *
	 * @return true: Time Out, false: No time-out
	 */
	protected final boolean isAppletLoginTimeOutOver(String srcIp, Timestamp loginTime) {
		try {

			// Example: with _iUserLoginTimeout 60000 and the clock at 100000 ms, the cutoff is
			// 40000. A login time of 30000 is before it and has timed out; 50000 and exactly 40000
			// have not.
			Timestamp tDeleteTime = new Timestamp(new Date().getTime() - this._iUserLoginTimeout);

			if ( loginTime.before(tDeleteTime) ) {		// Before the current time
				logger.info("isAppletLoginTimeOutOver:user login timeover(loginwait):" + srcIp
																				+ "/" + loginTime + "/" + tDeleteTime);
				return true;
				
			} else {
				return false;
			}
		} catch ( NullPointerException npe ) {
			npe.printStackTrace();
			logger.error("isAppletLoginTimeOutOver NullPointerException : " + srcIp + "(" + npe.getMessage() + ")");

			// A missing login time ends here and is treated as not timed out.
			return false;
		}
	}


	/**
	 * Client Universal login was the time-out check
	 * 
	 * To check the timeout from the login login time of ISB-Client in order to prevent interrupted the
	 * Login is ISB-Server times up.
	 *
	 * @param srcIp Registered source IP
	 * @param loginTime Registered Accounting Time
	 *
	 * @return true: Time Out, false: No time-out
	 */
	protected final boolean isMaxLoginTimeOutOver(String srcIp, Timestamp loginTime) {
		try {

			// If set to 0
			if ( this._iUserMaxLoginTime == 0 ) {	
				return false;
			}

			// Same cutoff rule as the login wait: with 3600000 and the clock at 5000000 ms, logins
			// before 1400000 are ended.
			Timestamp tDeleteTime = new Timestamp(new Date().getTime() - this._iUserMaxLoginTime);

			if ( loginTime.before(tDeleteTime) ) {		// Before the current time
				logger.info("isMaxLoginTimeOutOver:user timeover(max login time):" + srcIp
														+ "," + loginTime + ", " + tDeleteTime);
				return true;
				
			} else {
				return false;
			}
		} catch ( NullPointerException npe ) {
			npe.printStackTrace();
			logger.error("isMaxLoginTimeOutOver NullPointerException : " + srcIp + " errmsg:" + npe.getMessage());

			return false;
		}
	}


	/**
	 * Waits while IsbServiceIp or IsbServiceSubnet is being reloaded
	 *
	 * @return true: Not reloading, false: Still reloading after waiting
	 */
	protected final boolean isIsbServiceListReading() {
   		// Up to four checks, each followed by a 100 ms sleep while a list reloads. If the fourth
   		// check still finds a reload, about 400 ms have passed and false is returned. An interrupt
   		// only cuts one sleep short and is counted like a full wait.
   		int relwait = 0;

   		do {
   		    if ( IsbServiceIp.isReloading() || IsbServiceSubnet.isReloading() ) {
   		    	try {
   		    		Thread.sleep(100);
   		    	} catch (InterruptedException e) {
					logger.error("isIsbServiceListReading Thread.sleep InterruptedException(" + e.getMessage() + ")");
   		    	}

       		if ( ++relwait > 3 ) {
       			logger.error("IsbServiceIp or IsbServiceSubnet reload wait timeout.");
       			if ( LOGGER_DEBUG ) {
	       			IsbDebug.error("IsbServiceIp or IsbServiceSubnet reload wait timeout.");
       			}

       			return false;
       		}
       		
       		} else {

       			return true;
       		}
   		} while( true );
	}


	/**
	 * To check if the RESPONSE data send by Applet(Implementation of authentication)
	 *
	 * @param clientIp client Ip
	 * @param userInfoKeyLine Authenticated users keyLine
	 * @param challengeCode Original Challenge code
	 * @param sResponce Response code
	 *
	 * @return true: authenticated, false: not authenticated
	 */
	protected final boolean checkData(String clientIp,														// Cliet source Ip
								String userInfoKeyLine,													// clientInfo Key
								String challengeCode,													// sChallenge Challenge number
								String sResponce) {														// responce code

		// Parameter(keyLine information) To check
		// Parameter(Challenge code information) To check
		// Parameter(Response information) To check
		if ( userInfoKeyLine == null || userInfoKeyLine.equals("") ||
				challengeCode == null || challengeCode.equals("") ||
						sResponce == null || sResponce.equals("") )	{

			if ( LOGGER_DEBUG ) {
				logger.debug("checkData auth invalid responce(IP:" + clientIp + ",null)");
			}

			// An empty key line, challenge or response is rejected before any decryption.
			return false;
		}

		IsbCrypt isbCrypt = null;
		String sDecResponce = null;
		String sExpectedRes = null;

		try {
			isbCrypt = new IsbCrypt();
			sDecResponce = isbCrypt.decrypt(userInfoKeyLine, sResponce);		// Decoding of received data
			// Example: challenge "4821" with secret "abc" expects the decrypted response
			// "4821abc"; the comparison is exact and case-sensitive.
			sExpectedRes = challengeCode + this._sSecret;			// Add the shared secret number

			// Compare value
			if ( sExpectedRes.equals(sDecResponce) ) {
				if ( LOGGER_DEBUG ) {
					logger.debug("checkData OK(IP:" + clientIp + ")");
					IsbDebug.debug("checkData OK(IP:" + clientIp + ")");
				}

				return true;
			} else {
				logger.error("checkData auth false(IP:" + clientIp + ")");

				if ( LOGGER_DEBUG ) {
					IsbDebug.error("checkData auth false(IP:" + clientIp + ")");
				}
			}

			return false;

		} catch (Exception e) {
			// Any exception from decryption is treated as not authenticated.
			logger.error("checkData Execption( IP:" + clientIp + "," + e.getMessage() + ")");
			return false;

		} finally {
			isbCrypt = null;
			sExpectedRes = null;
			sDecResponce = null;
		}
	}

}
