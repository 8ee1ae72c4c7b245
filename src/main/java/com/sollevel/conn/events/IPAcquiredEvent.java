/*
 * Announces an acquired IP address by wrapping the trigger, network, address string and DHCP
 * details in a ClientAddressEvent payload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.ClientAddressEvent;
import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.ConnectionTrigger;

public class IPAcquiredEvent extends ConnectivityEvent {
    public IPAcquiredEvent(ConnectionTrigger trigger, WifiNetwork ns, String ipAddress, DhcpInfo2 dhcpInfo) {
        super("IPAcquiredEvent");
        payload = new ClientAddressEvent(trigger, ns, ipAddress, dhcpInfo);
    }

    /**
     * Attaches the in-flight URL map after construction; the cast assumes payload is still the
     * ClientAddressEvent built above.
     */
    public void setInflightUrlMap(PolicyUrlMap inflightUrlMap) {
        ((ClientAddressEvent) payload).setInflightUrlMap(inflightUrlMap);
    }
}
