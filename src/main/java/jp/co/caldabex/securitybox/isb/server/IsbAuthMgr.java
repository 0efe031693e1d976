package jp.co.caldabex.securitybox.isb.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * This class holds the key of the certified ISB-Client and provides the certification
 * related functions.
 *
 * Class name: IsbAuthMgr
 * Summary : ISB services open control class via connected user(ISB Client).
 */
class IsbAuthMgr extends IsbAuthMgrAbstract {

	static Logger logger = Logger.getLogger(IsbAuthMgr.class.getName());		// Log4J Log basic feature class name Store
	/**
	 * Read once when the class loads, so changing the log level at run time does not switch the
	 * IsbDebug output guarded here. This field hides the one of the same name in
	 * IsbAuthMgrAbstract, so code in this class follows this class's logger level.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();			// Log4J DEBUG Level available defined in
																						// IsbAuthMgr Class can be defined
	private boolean bClientAuth = true;

	// Member Variable
	private static IsbAuthMgr _IsbAuthMgr = null;							// IsbAuthMgr Type instance resist


	/**
	 * Constructor.Initialization is performed.
	 *
	 */
	protected IsbAuthMgr() {
		try {
			// Whether the client is authenticated by a challenge
			this.bClientAuth = IsbConfig.isClientAuth();

		} catch (Exception e) {
			logger.fatal("error occurs on IsbAuthMgr constructer:" + e.getMessage());
			if ( LOGGER_DEBUG ) {
				IsbDebug.fatal("error occurs on IsbAuthMgr constructer:" + e.getMessage());
			}

			// Exiting stops the whole server rather than run with an unknown challenge setting, so
			// getInstance never returns an instance whose configuration read failed.
			System.exit(-1);			// ISB-Server should be immediately abort
		}
	}


	/**
	 * IsbAuthMgr class IsbAuthMgr Instance return method
	 *
	 * @return IsbAuthMgr instance
	 */
	public static synchronized IsbAuthMgr getInstance() {

		// IsbAuthMgr instance Inspection
			if ( _IsbAuthMgr == null ) {
				// Created lazily on first use; getInstance is synchronized, so concurrent first
				// calls build only one instance.
				_IsbAuthMgr = new IsbAuthMgr();

			}

			return _IsbAuthMgr;
	}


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
	 * @param sProtocol Protocol(Http, Http etc.)
	 * @param sSrcIp Request Client Source IP
	 * @param sDstIp Request Destination IP
	 * @param sDstPort Request Destination Port
	 *
	 * @return true:certification, false:uncertified
	 *
	 * @throws Exception
	 */
	@Override
	public boolean checkAuthClient(String sProtocol, String sSrcIp,
									String sDstIp, String sDstPort, boolean bCheck)
												throws Exception {

		// Parameter(client Ip information) To check
		if ( sSrcIp == null || sSrcIp.equals("") )	{
			// An empty source IP is denied without logging, whatever bCheck is, because it is the
			// key of the client's registration.
			return false;
		}

		// When bCheck is true, protocol and destination are not needed: only the registration, the
		// timeouts and the challenge are tested.
		if ( bCheck == false ) {		// It does not call from the ISB-Service Inspection
			// Parameter(Protocol information) To check
			if ( sProtocol == null || sProtocol.equals("") )	{
				return false;
			}
	
			// Parameter(Already set the Destination IP information) To check
			if ( sDstIp == null || sDstIp.equals("") )	{
				return false;
			}
			
			// Parameter(Destination Port information) To check
			if ( sDstPort == null || sDstPort.equals("") )	{
				return false;
			}
		}
		
		IsbSocketMgr sockMgr = IsbSocketMgr.getInstance();

		// Solve certification-Do you hold in advance of the client by the information?
		IsbUserSocketInfo userInfo = sockMgr.getUserSocketInfo(sSrcIp);

		// An unregistered client is denied and nothing is deleted, since there is no registration
		// to remove.
		if ( userInfo == null ) {
			logger.info("checkAuthClient requested ip is unregistered: " + sSrcIp);

			if ( LOGGER_DEBUG ) {
				IsbDebug.info("checkAuthClient requested ip is unregistered: " + sSrcIp);
			}
			return false;
		}

		if ( bCheck == false ) {		// It does not call from the ISB-Service Inspection

			// ISB-service list Inspection
			if ( this.isIsbServiceListReading() == false) {		// Service list is still being reloaded
				// Denied rather than tested against a list that may be half reloaded;
				// isIsbServiceListReading waits about 400 ms before giving up.
				return false;
			}

			// Allow the destination port scan is performed
			if ( this.isRangeIsbServiceList(userInfo, sProtocol, sSrcIp, sDstIp, sDstPort) == false) {
				return false;
			}
		}

		Socket sock = userInfo.getUserSocket();
		String userInfoKeyLine = null;

		// A null socket means the applet has not connected yet. Within the login wait period an
		// inspection call (bCheck true) is answered true but a real access request is denied.
		// After that period the registration is deleted.
		if ( sock == null ) {	// No applet socket yet

			//In the case of uncertified（User of a ban socket）
			if ( this.isAppletLoginTimeOutOver(sSrcIp, userInfo.getLoginTime()) == true ) {

				logger.error("checkAuthClient EXISTENCE_VERIFI NG : " + sSrcIp);

				sockMgr.deleteUserSocketInfo(sSrcIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_LOGIN_TIMEOUT));
				return false;

			} else {
				// if you do not run into this check process was being performed authentication
				// Or it has not been started
				if ( bCheck == true ) {
					return true ;		// Combined with the response
				} else {
					return false ;
				}
			}
		} else {

			// Universal Login check
			if ( this.isMaxLoginTimeOutOver(sSrcIp, userInfo.getLoginTime()) == true ) {
				// The maximum login time counts from the same login time as the wait period; a
				// configured value of 0 never ends the session.
				sockMgr.deleteUserSocketInfo(sSrcIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_MAX_LOGIN_TIME_OVER));
				return false ;
			}

			try {
				if ( LOGGER_DEBUG ) {
					IsbDebug.debug("checkAuthClient requested: " + sProtocol + ":" + sSrcIp + "->" + sDstIp + ":" + sDstPort);
				}
		
				userInfoKeyLine = userInfo.getKeyLine();

				if ( bCheck == false ) {		// It does not call from the ISB-Service Inspection
					// Access request from a client Data Verification
					if (userInfo.fullDataCheck() == false) {
						logger.fatal("checkAuthClient requested ip registered data is invalid: " + userInfo.toString());
						if ( LOGGER_DEBUG ) {
							IsbDebug.fatal("checkAuthClient requested ip registered data is invalid: " + userInfo.toString());
						}

						sockMgr.deleteUserSocketInfo(sSrcIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_INVALID_USER_DATA));
						return false;
					}

					// No certification
					if (this.bClientAuth == false) {
						// With challenge authentication turned off in the configuration, a
						// registered user whose data passes fullDataCheck is granted without
						// contacting the applet. Inspection calls (bCheck true) skip this and
						// always run the challenge.
						return true;
					}
				}

				// In the case of authentication client - send an Applet send information and receive authentication
				String sChallenge = null ;

				try {

					// A new challenge is made for every request, so a reply recorded from an
					// earlier exchange does not match the current one.
					sChallenge = IsbRandom.getOnetimeChallengeCode();	// Create a ONE-TIME challenge code
					if ( LOGGER_DEBUG ) {
						IsbDebug.debug("checkAuthClient Challenge make:" + sChallenge);
					}

					// Encrypt the challenge with the user's key line
					IsbCrypt isbCrypt = new IsbCrypt();
					// Encrypted with the user's key line; checkData decrypts the reply with the
					// same key line.
					String sSendChallenge = isbCrypt.crypt(userInfoKeyLine, sChallenge);

					// Send data to Applet stand, response to receiveing
					StringBuffer resSb = new StringBuffer();
					// On success resSb holds the applet's reply. On failure it holds the log
					// message recorded when the registration is deleted.
					boolean bIsCommunicate = communicateApplet(sock, sSrcIp, sSendChallenge, resSb);

					if (bIsCommunicate != true) {

						try {
							sockMgr.deleteUserSocketInfo(sSrcIp, resSb.toString());

							logger.info("checkAuthClient close session. communicateApplet NG(" + sSrcIp + ")");
							if ( LOGGER_DEBUG ) {
								IsbDebug.info("checkAuthClient close session. communicateApplet  NG(" + sSrcIp + ")");
							}

							return false;

						} catch (Exception ex) {
							return false;
						}
					} else {
						// It is sucessfully sent

						if (resSb.toString().length() == 0) {
							if ( LOGGER_DEBUG ) {
							    logger.debug("checkAuthClient auth invalid responce(null)");
							}
		
							// An empty reply, including one sent with a declared length of 0,
							// counts as no response and removes the registration.
							sockMgr.deleteUserSocketInfo(sSrcIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_NO_USER_RESPONSE));
							return false;
						}

		
						// The reply must decrypt to the challenge followed by the shared secret;
						// any mismatch removes the registration.
						if (this.checkData(sSrcIp, userInfoKeyLine, sChallenge, resSb.toString()) != true) {
							sockMgr.deleteUserSocketInfo(sSrcIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_INVALID_USER_RESPONSE));
							return false;
		
						} else {
							//If it is processing up to this is to have authenticated 
							if ( LOGGER_DEBUG ) {
								IsbDebug.debug("checkAuthClient auth true");
						    }
						}
		
						return true;

					}
				} catch ( NullPointerException noe ) {
					noe.printStackTrace();
					logger.error("checkAuthClient NullPointerException(" + noe.getMessage() + "): " + sSrcIp);
					if ( LOGGER_DEBUG ) {
						IsbDebug.error("checkAuthClient NullPointerException(" + noe.getMessage() + "): " + sSrcIp);
					}
						
					try {
						sockMgr.deleteUserSocketInfo(sSrcIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_UNKNOWN_HOST));
						logger.info("checkAuthClient close session.");
						if ( LOGGER_DEBUG ) {
							IsbDebug.info("checkAuthClient close session.");
						}

						return false;

					} catch (Exception ex) {
						return false;
					}
					
				} catch ( IOException ioe ) {
					logger.error("checkAuthClient SocketClosed: " + sSrcIp);
					if ( LOGGER_DEBUG ) {
						IsbDebug.error("checkAuthClient SocketClosed: " + sSrcIp + ", " + ioe.getMessage());
					}
					
					try {
						sockMgr.deleteUserSocketInfo(sSrcIp, IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED));
						logger.info("checkAuthClient close session.");
						if ( LOGGER_DEBUG ) {
							IsbDebug.info("checkAuthClient close session. , " + ioe.getMessage());
						}

						return false;

					} catch (Exception ex) {
						return false;
					}
				}
	
			} catch ( NullPointerException noe ) {
				noe.printStackTrace();
				logger.error("checkAuthClient NullPointerException(" + noe.getMessage() + "): " + sSrcIp);
				if ( LOGGER_DEBUG ) {
					IsbDebug.error("checkAuthClient NullPointerException(" + noe.getMessage() + "): " + sSrcIp);
				}
	
				try {
					logger.info("checkAuthClient close session.");
					if ( LOGGER_DEBUG ) {
						IsbDebug.info("checkAuthClient close session.");
					}
	
				} catch (Exception ex) {
				}

				return false;

			 } catch (Exception e) {

				 e.printStackTrace();

				 if ( LOGGER_DEBUG ) {
					 IsbDebug.error("checkAuthClient exception on querying " + sSrcIp + "(unknown error)" + e.getMessage());
				 }
				 logger.error("checkAuthClient exception on querying " + sSrcIp + "(unknown error) " + e.getMessage());
				 return false;
			 }
		}
	}


	/**
	 * To check the user certificate is sent and received to the applet screen
	 *
	 * @param sock Socket(Actual Communication part)
	 * @param sSrcIp Request Client Source IP
	 * @param sendStr Authentication Information or Data Information
	 * @param resSb Context information after authentication receipts, the information to be recorded
	 *
	 * @return true:Successfully sent, false:Transmission failure
	 */
	private final boolean communicateApplet(Socket sock, String sSrcIp, String sendStr, StringBuffer resSb) {

		if ( LOGGER_DEBUG ) {
			logger.debug("communicateApplet Start: " + sSrcIp);
		}

		// Parameter(Socket information) To check 
		if ( sock == null || sendStr == null || resSb == null )	{

			return false;
		}

		// Checked before taking the lock so that a closed socket fails without waiting for another
		// exchange to finish.
		if ( this.isAppletSocketClose(sock) == true ) {
			logger.error("checkAuthClient Socket Is Already Closed: " + sSrcIp);
			if ( LOGGER_DEBUG ) {
				IsbDebug.error("checkAuthClient Socket Is Already Closed: " + sSrcIp);
			}

			resSb.append(IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED));
			return false;
		}

		// Cleared so the caller sees only this exchange's reply or failure message.
		resSb.delete(0, resSb.length());

		DataOutputStream dos = null;
		DataInputStream dis = null;
		byte[] byRecv = null;

		boolean bIsCommunicate = false;
		// Only one challenge exchange runs on a socket at a time, so the length-prefixed frames of
		// two requests from the same client do not interleave.
		synchronized (sock) {

			try {
				// Checked again under the lock because another thread may have closed the socket
				// while this one waited.
				if ( this.isAppletSocketClose(sock) == true ) {
					logger.error("checkAuthClient Socket Is Already Closed: " + sSrcIp);
					if ( LOGGER_DEBUG ) {
						IsbDebug.error("checkAuthClient Socket Is Already Closed: " + sSrcIp);
					}

					resSb.append(IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED));
					return false;
				}

				// Read-Until timeout settings
				sock.setSoTimeout(_iAuthTimeout);

				dos = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
				dis = new DataInputStream(new BufferedInputStream(sock.getInputStream()));

				// Send data to Applet screen
				byte[] bSendLine = sendStr.getBytes();
				// Frame layout: a 4-byte big-endian length, then the bytes. For a 16-byte
				// challenge the applet receives 00 00 00 10 followed by the 16 bytes. getBytes
				// here and new String below use the platform default charset, so both ends must
				// agree on it.
				dos.writeInt(bSendLine.length);
				dos.write(bSendLine, 0, bSendLine.length);
				dos.flush();

				if ( LOGGER_DEBUG ) {
					IsbDebug.debug("checkAuthClient Challenge send:" + sendStr);
				}

				// available() never returns a negative value, so this loop does not wait
				while ( dis.available() < 0 ) {
					Thread.sleep(1);
				}

				// The authentication information received
				int iReadLen = dis.readInt();
				// A negative length cannot be a byte count; it is rejected and reported as a
				// closed socket.
				if ( iReadLen < 0 ) {
					throw new IOException("invalid data length: " + iReadLen);
				}

				// The buffer grows only as data actually arrives
				ByteArrayOutputStream bosRecv = new ByteArrayOutputStream(Math.min(iReadLen, 4096));
				// The chunk is at most 4096 bytes, so a large declared length allocates memory
				// only as data arrives. A length of 0 gives an empty chunk, the loop does not run
				// and the reply is empty.
				byte[] byChunk = new byte[Math.min(iReadLen, 4096)];
				for ( int iRecvCnt = 0; iRecvCnt < iReadLen; ) {
					// read may return fewer bytes than asked; the loop continues until exactly
					// iReadLen bytes are collected and never reads past the frame.
					int iRead = dis.read(byChunk, 0, Math.min(byChunk.length, iReadLen - iRecvCnt));

					if ( iRead == -1 ) {
						throw new IOException("data read failed");
					}
					bosRecv.write(byChunk, 0, iRead);
					iRecvCnt += iRead;
				}
				byRecv = bosRecv.toByteArray();

				// Since the communication end and timeout setting OFF
				sock.setSoTimeout(0);

				// The authentication data is retained
				resSb.append(new String(byRecv));

				// Set only after the whole reply is read; the finally block uses it to decide
				// whether to close the socket.
				bIsCommunicate = true;

				if ( LOGGER_DEBUG ) {
					logger.debug("communicateApplet End OK : " + sSrcIp);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error("checkAuthClient no responce from: " + sSrcIp);
				if ( LOGGER_DEBUG ) {
					IsbDebug.error("checkAuthClient no responce from: " + sSrcIp);
				}

				resSb.append(IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_NO_USER_RESPONSE));

			} catch (InterruptedIOException inte) {
				// Reached when a read waits longer than _iAuthTimeout, because
				// SocketTimeoutException is an InterruptedIOException.
				inte.printStackTrace();
				logger.error("checkAuthClient no responce from: " + sSrcIp);
				if ( LOGGER_DEBUG ) {
					IsbDebug.error("checkAuthClient no responce from: " + sSrcIp);
				}

				resSb.append(IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_NO_USER_RESPONSE));

			} catch (EOFException eofe) {
				// readInt raises EOFException when the peer closes before 4 length bytes arrive.
				// Java requires this handler to stay before the IOException one, since
				// EOFException is a subclass of it.
				eofe.printStackTrace();
				logger.error("checkAuthClient SocketClosed(EOF): " + sSrcIp);
				if ( LOGGER_DEBUG ) {
					IsbDebug.error("checkAuthClient SocketClosed(EOF): " + sSrcIp);
				}

				resSb.append(IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED));

			} catch ( NullPointerException noe ) {
				noe.printStackTrace();
				logger.error("checkAuthClient NullPointerException(" + noe.getMessage() + "): " + sSrcIp);
				if ( LOGGER_DEBUG ) {
					IsbDebug.error("checkAuthClient NullPointerException(" + noe.getMessage() + "): " + sSrcIp);
				}

				resSb.append(IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_UNKNOWN_HOST));

			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				logger.error("checkAuthClient SocketClosed: " + sSrcIp);
				if ( LOGGER_DEBUG ) {
					IsbDebug.error("checkAuthClient SocketClosed: " + sSrcIp);
				}
				
				resSb.append(IsbLogMsg.getLogMsg(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED));

			} finally {
				// On failure the applet socket and its streams are closed
				try {
					// On success the socket and streams stay open, because closing either stream
					// would close the socket needed for later challenges.
					if ( bIsCommunicate != true ) {
						if ( sock != null ) {
							sock.close();
						}
	
						if ( dos != null ) {
							dos.close();
						}
	
						if ( dis != null ) {
							dis.close();
						}

					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				
				dos = null;
				dis = null;
				byRecv = null;
			}

		}		//synchronized (sock)

		return bIsCommunicate;
	}
}
