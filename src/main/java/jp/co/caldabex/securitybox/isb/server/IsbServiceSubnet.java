/*
 * Keeps a static list of subnets, each a network address and a mask held as BigInteger, and tests
 * whether an address falls in any of them. putSubnet parses address/prefix text into a masked
 * entry. isMatch masks the tested address with each entry's mask and compares the result with the
 * stored network.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * サブネットリスト
 * 
 */
class IsbServiceSubnet{
	static Logger logger = Logger.getLogger(IsbServiceSubnet.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static Vector vSubnets = new Vector();
	private static boolean bReloading = false;
	
	public static boolean isMatch(String sIpStr) throws Exception{
		if(LOGGER_DEBUG) IsbDebug.debug("isMatch:sIpStr:" + sIpStr);
		BigInteger checkIp = iptoBigInteger(sIpStr.trim());
	  	Vector vSubnets_local = vSubnets; //変数代入の場合アトミックを保証
		// Entries are scanned from the last added to the first, returning at the first match; a
		// set reloading flag ends the scan with no match.
		for(int i=vSubnets.size()-1 ; i >= 0 ; i--){
			if(bReloading) return false;
			IsbSubnet isbSubnet = (IsbSubnet)vSubnets_local.elementAt(i);
			
			//文字列の組み立ては時間がかかるので、トレースが出るときのみ行う。
			if(LOGGER_DEBUG){
				IsbDebug.debug("isbSubnet.bintSubnet:" + isbSubnet.bintSubnet.toString(2));
				IsbDebug.debug("isbSubnet.bintSubnetIP:" + bigIntegertoIpAddr(isbSubnet.bintSubnet));
				IsbDebug.debug("isbSubnet.bintNetMask:" + isbSubnet.bintNetMask.toString(2));
				IsbDebug.debug("isbSubnet.bintNetMaskIP:" + bigIntegertoIpAddr(isbSubnet.bintNetMask));
				IsbDebug.debug("IsbServiceSubnet checkIp:" + checkIp.toString(2));
				IsbDebug.debug("IsbServiceSubnet checkIpIP:" + bigIntegertoIpAddr(checkIp));
			}
			
			BigInteger compareIp = checkIp.and(isbSubnet.bintNetMask);
			if(LOGGER_DEBUG){
				IsbDebug.debug("IsbServiceSubnet compareIp(checkip and netmask):" + compareIp.toString(2));
				IsbDebug.debug("IsbServiceSubnet compareIp(checkip and netmask):" + bigIntegertoIpAddr(compareIp));
				IsbDebug.debug("compareIp.equals(isbSubnet.bintSubnet):" + compareIp.toString(2) + " = " + isbSubnet.bintSubnet.toString(2));
			}
			if(compareIp.equals(isbSubnet.bintSubnet)){
				if(LOGGER_DEBUG) IsbDebug.debug("match!");
				return true;
			}
		}
		if(LOGGER_DEBUG) IsbDebug.debug("unmatch!");
		return false;
	}
	
	public static void putSubnet(String sSubnet_slash_Netmask) throws Exception{
		if(LOGGER_DEBUG) IsbDebug.debug("putSubnet called:" + sSubnet_slash_Netmask);
		StringTokenizer st = new StringTokenizer(sSubnet_slash_Netmask,"/");
		// Input that is not exactly one slash-separated pair is dropped without an exception, and
		// is logged only at debug level.
		if(st.countTokens() != 2){
			if(LOGGER_DEBUG) IsbDebug.debug("st.countTokens() != 2");
			return;
		}
		
		//subnetNodeを作る
		BigInteger subnet = iptoBigInteger(st.nextToken().trim());
		int iNetmask = Integer.parseInt(st.nextToken().trim());
		BigInteger netmask = new BigInteger("00000000000000000000000000000000",2);
		for(int i=1; i <= 32; i++){
			if(i > iNetmask) break;
			netmask = netmask.flipBit(32-i);
		}

		// Host bits are cleared so the stored network equals what isMatch computes for any address
		// inside it.
		subnet = subnet.and(netmask);
		IsbSubnet isbSubnet = new IsbSubnet(subnet,netmask);
		
		vSubnets.add(isbSubnet);
	}
	
	public static void resetSubnet(){
		//参照先Vectorを切り替えたほうが良いかもしれない。
		vSubnets.clear();
	}
	
	public static Vector getSubnetVector(){
	    return vSubnets;
	}

	
	private static BigInteger iptoBigInteger(String sIpStr) throws Exception{
		if(LOGGER_DEBUG) IsbDebug.debug("iptoBigInteger called:" + sIpStr);
		InetAddress ip = InetAddress.getByName(sIpStr);
		byte[] byteip = ip.getAddress(); //IPアドレスをbyte配列で取得
		IsbDebug.debug("iptoBigInteger ip byte[] size:" + byteip.length);
		BigInteger retIp = new BigInteger(byteip);
		return retIp;
	}
	
	
	public static String bigIntegertoIpAddr(BigInteger bintIp){
		// Each byte of the number is printed as an unsigned decimal followed by a dot; within this
		// class it is used only for debug traces.
		byte[] byRet = bintIp.toByteArray();
		String sRet = "";
		for(int i=0;i < byRet.length;i++){
			sRet += (byRet[i] & 0xFF) + ".";
			
		}
		return sRet;
	}
	
	public static boolean isReloading(){
	    return bReloading;
	}
	
	public static void setReloading(boolean b){
	    bReloading = b;
	}
}
