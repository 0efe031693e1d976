/*
 * Holds a static set of IP addresses keyed by InetAddress and answers whether a given address
 * string is in it.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.net.InetAddress;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * IPアドレスリストが格納されたHashTable
 * 
 */
class IsbServiceIp {
	static Logger logger = Logger.getLogger(IsbServiceIp.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static Hashtable hIps = new Hashtable();
	private static boolean bReloading = false;
	
	public static boolean isMatch(String sIpStr) throws Exception{
		if(LOGGER_DEBUG) IsbDebug.debug("IIsbServiceIp searching:" + sIpStr);
		//check ip address string format!!!
		InetAddress ip = InetAddress.getByName(sIpStr);
	  	Hashtable hIps_local = hIps; //変数代入の場合アトミックを保証
	    // While the reloading flag is set, every lookup reports no match, so a caller refilling
	    // the table can bracket resetIp and putIp with setReloading.
	    if(bReloading) return false;
	    
		if(LOGGER_DEBUG){
			if(hIps_local.containsKey(ip)){
				IsbDebug.debug("IsbServiceIp match!");
			}else{
				IsbDebug.debug("IsbServiceIp unmatch!");
			}
		}
			
		return (hIps_local.containsKey(ip));
	}
	
	public static void putIp(String sIpStr) throws Exception{
		//check ip address string format!!!
		InetAddress ip = InetAddress.getByName(sIpStr);
		hIps.put(ip,"");
	}
	
	public static void resetIp(){
		//参照先Mapを切り替えたほうが良いかもしれない。
		hIps.clear();
	}
	
	public static Hashtable getIpList(){
	    return hIps;
	}
	
	public static boolean isReloading(){
	    return bReloading;
	}
	
	public static void setReloading(boolean b){
	    bReloading = b;
	}
}
