/*
 * Holds an SSID and MAC pair; only the MAC has a getter.
 */
package com.sollevel.blacklist;

public class NetworkRecord
{
	private String ssid;
	private String mac;
	
	public NetworkRecord(String ssid, String mac)
	{
		this.ssid = ssid;
		this.mac = mac;
	}
	
	public String getMac()
	{
		return mac;
	}
}
