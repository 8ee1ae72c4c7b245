/*
 * Holds one set of DHCP values as raw ints and returns the address fields as strings by passing
 * them through StringUtils.ipAddressToString on each getter call. The lease duration has no getter
 * and is printed as its plain int in toString.
 */
package com.sollevel.conn.wlan;

import com.sollevel.device.StringUtils;

/**
 * Class used to store DHCP related information.
 * 
 */
public class DhcpInfo2 {
    /**
     * Address fields stay in int form, and conversion happens only when a getter or toString reads
     * them.
     */
    int dns1;
    int dns2;
    int gateway;
    int ipAddress;
    int leaseDuration;
    int serverAddress;

    DhcpInfo2(int dns1, int dns2, int gateway, int ipAddress, int leaseDuration, int serverAddress) {
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.gateway = gateway;
        this.ipAddress = ipAddress;
        this.leaseDuration = leaseDuration;
        this.serverAddress = serverAddress;
    }

    public String getDns1() {
    	return StringUtils.ipAddressToString(dns1);
    }
    
    public String getDns2() {
    	return StringUtils.ipAddressToString(dns2);
    }
    
    public String getGateway() {
    	return StringUtils.ipAddressToString(gateway);
    }
    
    public String getIpAddress() {
    	return StringUtils.ipAddressToString(ipAddress);
    }
    
    public String getServerAddress() {
    	return StringUtils.ipAddressToString(serverAddress);
    }

    @Override
    public String toString() {
    	return "---DHCP Info--- dns1:"+ getDns1() + 
    			" dns2:"+ getDns2() +
    			" gateway:" + getGateway() + 
    			" ip:" + getIpAddress() +
    			" lease duration:" + leaseDuration + 
    			" server:" + getServerAddress();
    }
}
