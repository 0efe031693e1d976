/*
 * Listens on a fixed port for one-line commands from the configured servlet host and switches the
 * NW API primary stop flag on or off. The constructor reads the read timeout and the allowed peer
 * address from IsbConfig and binds the server socket. run then accepts connections one at a time,
 * checks the peer, reads a single line and maps it to a flag change. A failure in either place
 * calls IsbThreadInterrupt.interrupt(), and the accept loop stops once IsbThreadInterrupt reports
 * that flag.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.caldabex.nanako.api.data.NWAPI_DataManager;

import org.apache.log4j.Logger;

/**
 * NWライブラリAPI遮断設定を受け取るためのServerSocket
 */
public class IsbReflectApiThread extends Thread {
	static Logger logger = Logger.getLogger(IsbReflectApiThread.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private ServerSocket s_sock;
	private int port = -1;
	private int iTimeOutMilli = -1;
	private String sServletIp;

/**
 * コンストラクタ
 * @param port
 * @throws Exception
 */
	public IsbReflectApiThread(int port) throws Exception{
		this.port = port;
		try {
			this.iTimeOutMilli = IsbConfig.getServletTimeOut();
			this.sServletIp = IsbConfig.getServletIp();
			this.s_sock = new ServerSocket(port);
			// A timeout of 0 makes accept block until a client connects, so the loop re-checks the
			// interrupt flag only after each connection.
			this.s_sock.setSoTimeout(0);
		} catch (Exception e) {
			logger.fatal("Exception on creating thread." + e.getMessage());
			IsbDebug.fatal("Exception on creating thread." + e.getMessage());
			e.printStackTrace();
			try{IsbThreadInterrupt.interrupt();}catch(java.lang.SecurityException se){se.printStackTrace();}
		}

		setName("IsbReflectApiThread");
	}

	/**
	 * スレッド本体
	 */
	public void run() {
		logger.info("IsbReflectApiThread : Waiting on port " + port);
		IsbDebug.info("IsbReflectApiThread : Waiting on port " + port);
		try {
			while(!IsbThreadInterrupt.isInterrupted()){
				Socket sock = null;
				try {
					sock = this.s_sock.accept();
					// Reads on the accepted socket give up after the servlet timeout, which
					// surfaces as an IOException handled in the catch below.
					sock.setSoTimeout(iTimeOutMilli);
					
					if(LOGGER_DEBUG) logger.debug("IsbReflectApiThread Received::address= " + sock.getInetAddress() + ":port=" + sock.getPort());
					// サーブレットのホスト以外からの接続は切断する
					if(!sock.getInetAddress().getHostAddress().equals(this.sServletIp)){
						logger.error("not from servlet host:" + sock.getInetAddress().getHostAddress());
						sock.close();
						continue;
					}
					BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
					String sServData = null;
					if((sServData = br.readLine()) != null){
						if(LOGGER_DEBUG) logger.debug("Received data:" + sServData);
					}
					else{
						// End of stream before any line counts as an I/O error; it is logged and
						// the socket closed, the same as for an empty line below.
						throw new IOException("Received data is null");
					}
					
					if(sServData == null || sServData.equals("") ){
						throw new IOException("Received data is null");
					}else if(sServData.equals("NWAPI2.REFLECTAPI=OFF")){
						NWAPI_DataManager.getInstance().primaryStopFlagOFF();
					}else if(sServData.equals("NWAPI2.REFLECTAPI=ON")){
						NWAPI_DataManager.getInstance().primaryStopFlagON();
					}else{
						logger.error("Error in received data : " + sServData);
					}
									
					// 受信が正常終了すればそのまま抜ける
					sock.close();

				} catch (IOException ioe) {
					logger.error("error on running thread:" + ioe.getMessage());
					IsbDebug.error("error on running thread:" + ioe.getMessage());
					ioe.printStackTrace();
					if(sock != null)try{sock.close();sock = null;}catch(Exception e){}
				}
			}
		} catch (Exception e) {
			logger.error("error:" + e.getMessage());
			 IsbDebug.error("error:" + e.getMessage());
			e.printStackTrace();
			try{IsbThreadInterrupt.interrupt();}catch(java.lang.SecurityException se){se.printStackTrace();}
		}finally{
			if(s_sock != null)try{s_sock.close();}catch(Exception e){}
		}
	}
	
}
