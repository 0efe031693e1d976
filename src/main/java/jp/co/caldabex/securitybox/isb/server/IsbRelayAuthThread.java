/*
 * A worker that takes accepted relay connections from a queue shared with its pool, reads one
 * comma-separated line describing a connection, and answers OK when the authentication manager
 * accepts it. A worker with nothing to do parks itself in a shared sleeping list via Sleep, and
 * the pool resumes it through WakeUp. Each socket is closed after one request, whatever the
 * outcome. Per-connection I/O errors are logged and the loop continues, while any other exception
 * raises IsbThreadInterrupt and ends the worker.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ISBRからの認証情報を受け取るスレッド
 *
 */
public class IsbRelayAuthThread extends Thread {
	static Logger logger = Logger.getLogger(IsbRelayAuthThread.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();
	private IsbAuthMgrInterface authMgr;
	private Vector vConnections = null;
	private Vector vSleepThreads = null;
	private IsbSocketMgr sockMgr;
	private int iTimeOutMilli = -1;

	/**
	 * コンストラクタ
	 * @param vConnections
	 * @param vSleepThreads
	 * @throws Exception
	 */
	public IsbRelayAuthThread(Vector vConnections, Vector vSleepThreads) throws Exception{
	try {
		this.vConnections = vConnections;
		this.vSleepThreads = vSleepThreads;
			// The auth timeout is later applied as the read timeout of each socket taken from the
			// queue; the manager is the packet-type instance from the factory.
			this.iTimeOutMilli = IsbConfig.getAuthTimeOut();
			this.authMgr = IsbAuthMgrFactory.getIsbAuthMgrInstance(IsbAuthMgrFactory.isbAuthMgrInstance_Packet);

		} catch (Exception e) {
			logger.fatal("Exception on creating thread." + e.getMessage());
			IsbDebug.fatal("Exception on creating thread." + e.getMessage());
			e.printStackTrace();
			try{IsbThreadInterrupt.interrupt();}catch(java.lang.SecurityException se){se.printStackTrace();}
		}

		setName("IsbRelayAuthThread");
	}

	/**
	 * 待機スレッド一覧に登録して起こされるまで待つ
	 */
	protected synchronized void Sleep()
	  {
	    vSleepThreads.add(this);
	    try
	    {
	      wait();
	    }
	    catch (Exception e)
	    {
	      System.out.println("BAD SLEEP");
	    }
	  }

	/**
	 * 待機中のスレッドを起こし、待機スレッド一覧から外す
	 */
	 public synchronized void WakeUp()
	  {
	    notify();
	    vSleepThreads.remove(this);
	  }


	/**
	 * run
	 */
	public void run() {
		logger.info("IsbRelayAuthThread : Waiting ");
		if(LOGGER_DEBUG) IsbDebug.info("IsbRelayAuthThread : Waiting ");
		try {
			while(!IsbThreadInterrupt.isInterrupted()){
				Socket sock = null;
				try {
					Socket conn = null;
					// The queue is locked so that two workers cannot take the same socket; sockets
					// are taken from the head, first in, first out.
					synchronized(vConnections)
					{
						if (vConnections.size() > 0)
						{
							conn = (Socket)vConnections.elementAt(0);
							vConnections.removeElementAt(0);
						}
					}

					if(conn == null)
					{
						// Nothing is queued, so the worker parks until the pool wakes it and then
						// loops to try the take again.
						Sleep();
						continue;
					}
					sock = conn;

					TimeStamp ts = new TimeStamp(Level.WARN,32);
					if(LOGGER_DEBUG) ts.add("#### IsbAuth #### Enter recieve packet!! ");

					sock.setSoTimeout(iTimeOutMilli);

					if(LOGGER_DEBUG) logger.debug("IsbRelayAuthThread Received::address= " + sock.getInetAddress() + ":port=" + sock.getPort());

					BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()),60);
					String sRelayDataInfo = null;
					if((sRelayDataInfo = br.readLine()) != null){
						if(LOGGER_DEBUG) logger.debug("Received data:" + sRelayDataInfo);
					}
					else{
						throw new IOException("ISB IOException: Received data is null");
					}

					StringTokenizer st = new StringTokenizer(sRelayDataInfo,",");
					String sProtocol = null;
					String sSrcIp = null;
					String sSrcPort  = null;
					String sDstIp  = null;
					String sDstPort = null;
					if(st.countTokens() != 5){
						logger.error("isbr data format error:" + sRelayDataInfo);
						if(LOGGER_DEBUG) IsbDebug.debug("isbr data format error:" + sRelayDataInfo);
						sock.close();sock = null;continue;
					}

					int i = 0;
					while(st.hasMoreTokens()){
						switch(i){
							case 0:
								sProtocol = st.nextToken();i++;break;
							case 1:
								sSrcIp = st.nextToken();i++;break;
							case 2:
								sSrcPort = st.nextToken();i++;break;
							case 3:
								sDstIp = st.nextToken();i++;break;
							case 4:
								sDstPort = st.nextToken();i++;break;
							default:
								logger.error("format error on data from isbr");
								if(LOGGER_DEBUG) IsbDebug.error("format error on data from isbr");
								sock.close();sock = null;continue;
						}
					}
					if(i != 5){
						logger.error("format error on data from isbr");
						if(LOGGER_DEBUG) IsbDebug.error("format error on data from isbr");
						sock.close();sock = null;continue;
					}

					if(LOGGER_DEBUG) ts.add("#### IsbAuth #### Enter checkAuthClient(): ");

					// The source port is parsed, but only the protocol, source IP, destination IP
					// and destination port are passed to the check.
					boolean bAuth = authMgr.checkAuthClient(sProtocol,sSrcIp,sDstIp,sDstPort,false);
					
					if(LOGGER_DEBUG) ts.add("#### IsbAuth #### Exit  checkAuthClient(): ");

					// An accepted request gets the line OK. A refused one is closed with no reply,
					// so the peer reads end of stream instead.
					if(bAuth){
						if(LOGGER_DEBUG) logger.debug("checkAuthClient true");
						BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()),10);
						wr.write("OK",0,"OK".length());
						wr.newLine();
						wr.close();
						sock.close();sock = null;
					}else{
						if(LOGGER_DEBUG) logger.debug("checkAuthClient false");
						sock.close();sock = null;
					}
					// Timing marks are collected and printed only when debug logging is on.
					if(LOGGER_DEBUG){
						ts.add("#### IsbAuth #### Exit  recieve socket! ");
						ts.out();
					}
					sock = null;
					yield();
				} catch (IOException ioe) {
					logger.error("error on running thread:" + ioe.getMessage());
					if(LOGGER_DEBUG) IsbDebug.error("error on running thread:" + ioe.getMessage());
					ioe.printStackTrace();
					if(sock != null)try{sock.close();sock = null;}catch(Exception e){}
				} catch (InterruptedException inte) {
					logger.error("error on running thread:" + inte.getMessage());
					if(LOGGER_DEBUG) IsbDebug.error("error on running thread:" + inte.getMessage());
					inte.printStackTrace();
					if(sock != null)try{sock.close();sock = null;}catch(Exception e){}
				}
			}
		} catch (Exception e) {
			logger.error("error:" + e.getMessage());
			if(LOGGER_DEBUG) IsbDebug.error("error:" + e.getMessage());
			e.printStackTrace();
			try{IsbThreadInterrupt.interrupt();}catch(java.lang.SecurityException se){se.printStackTrace();}
		}
	}
}
