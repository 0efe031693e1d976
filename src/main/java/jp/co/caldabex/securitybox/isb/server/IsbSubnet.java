/*
 * Holds a subnet address and its netmask as two public BigInteger fields set by the constructor.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.math.BigInteger;

public class IsbSubnet 
{
	public BigInteger bintSubnet;
	public BigInteger bintNetMask;

	public IsbSubnet(BigInteger bintSubnet, BigInteger bintNetMask) 
	{
		this.bintSubnet = bintSubnet;
		this.bintNetMask = bintNetMask;
	}

}
