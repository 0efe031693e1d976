/*
 * Accepts relay connections on one port and hands them to a fixed set of IsbRelayAuthThread
 * workers through a shared queue. The constructor binds the socket and starts the workers, giving
 * each the same connection queue and sleeping-worker list. run accepts only while the queue holds
 * fewer than acceptCnt sockets, appends each new socket and wakes the first sleeping worker.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * ISBRからのリクエストを受け取るスレッドプール
 *
 */
public class IsbRelayAuthThreadPool extends Thread {
	static Logger logger = Logger.getLogger(IsbRelayAuthThreadPool.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private ServerSocket s_sock;
	private int port = 0;
	private Vector vConnections = new Vector();
	private Vector vSleepThreads = new Vector();
	private int acceptCnt = 0;

	/**
	 * コンストラクタ
	 * @param port
	 * @throws Exception
	 */
	public IsbRelayAuthThreadPool(int port, int iThreadsCnt, int iAcceptCnt) throws Exception{
		this.port = port;
		this.acceptCnt = iAcceptCnt;
		try {
			this.s_sock = new ServerSocket(port);
			this.s_sock.setSoTimeout(0);

			for (int i=0; i < iThreadsCnt; i++){
				IsbRelayAuthThread relayAuthThread = new IsbRelayAuthThread(this.vConnections,this.vSleepThreads);
				// Each worker runs on a new thread in the caller's thread group, with the worker
				// object as that thread's Runnable.
				Thread th = new Thread(Thread.currentThread().getThreadGroup(), relayAuthThread);
				th.start();
			}

		} catch (Exception e) {
			logger.fatal("Exception on creating thread." + e.getMessage());
			if(LOGGER_DEBUG) IsbDebug.fatal("Exception on creating thread." + e.getMessage());
			e.printStackTrace();
			try{IsbThreadInterrupt.interrupt();}catch(java.lang.SecurityException se){se.printStackTrace();}
		}
		setName("IsbRelayAuthThreadPool");
	}

	/**
	 * スレッド本体
	 */
	public void run() {
		logger.info("IsbRelayAuthThreadPool : Waiting on port " + port);
		if(LOGGER_DEBUG) IsbDebug.info("IsbRelayAuthThreadPool : Waiting on port " + port);
		if(LOGGER_DEBUG) IsbDebug.info("IsbRelayAuthThreadPool : ISBR Accept MAX " + this.acceptCnt);

		try {
			while(!IsbThreadInterrupt.isInterrupted()){
				Socket sock = null;


				 // acceptCnt caps the sockets queued but not yet taken by a worker. For example,
				 // with a cap of 10 and 10 sockets waiting, no accept happens until a worker
				 // removes one. A cap of 0 never accepts.
				 if(this.vConnections.size() < this.acceptCnt)
				 {
					 sock = this.s_sock.accept();

					if(LOGGER_DEBUG) logger.debug("IsbRelayAuthThread Received::address= " + sock.getInetAddress() + ":port=" + sock.getPort());
					this.vConnections.add(sock);

					 // Only one worker is woken per connection, and its WakeUp removes it from the
					 // sleeping list.
					 if (this.vSleepThreads.size() > 0)
					 {
						 IsbRelayAuthThread relayThread = (IsbRelayAuthThread)this.vSleepThreads.elementAt(0);
						 relayThread.WakeUp();
					 }

				 }else{
					logger.warn("IsbRelayAuthThreadPool : ThreadSocket MAX(" + this.vConnections.size() + "/" + this.acceptCnt + ") " );
					// 受付数が上限に達しているので少し待つ
					sleep(1);
				}
				
				yield();
			}
		} catch (Exception e) {
			logger.error("error:" + e.getMessage());
			if(LOGGER_DEBUG) IsbDebug.error("error:" + e.getMessage());
			e.printStackTrace();
			try{IsbThreadInterrupt.interrupt();}catch(java.lang.SecurityException se){se.printStackTrace();}
		}finally{
			if(s_sock != null)try{s_sock.close();}catch(Exception e){}
		}
	}
}
