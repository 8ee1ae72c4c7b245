/*
 * Handles the point in a connection where the device has obtained an IP address. onEnter records
 * the client IP and DHCP details into accumulators, broadcasts RECEIVED_IP, and requests a status
 * lookup when the network's status is not yet known. It then runs one of two follow-up actions,
 * chosen once in the constructor: on SDK 21 and above it posts a WifiTransportRequestEvent; below
 * that it posts a PreAmIonEvent that starts an internet check using the configured or default
 * AmIOn entries. Both follow-ups read the same ClientAddressEvent payload and pass on its network,
 * connection mode and in-flight policy URL map.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.ClientAddressEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.AppConstants;
import com.sollevel.device.ConfigResources;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.l.logging.ConnectionLogger;

import java.util.ArrayList;

public class IPAcquiredState extends BaseConnectionState {
	/**
	 * Strategy for the last step of onEnter, so the SDK level is checked once per state object
	 * rather than on every entry.
	 */
	private interface OnEnterAction {
		void onEnter();
	}
	
	private class WifiTrafficAction implements OnEnterAction {
		@Override
		public void onEnter() {
			requestWifiTraffic();
		}
	}
	
	private class InternetCheckAction implements OnEnterAction {

		@Override
		public void onEnter() {
			startInternetCheck();
		}
		
	}
	
	private OnEnterAction action;
	public IPAcquiredState(ConnectionManager conn) {
		super("IPAcquiredState", conn);
		// At SDK 21 or higher the state asks for Wi-Fi transport first; on lower levels it starts
		// the internet check directly.
		action = (DeviceIdentity.getAndroidSdkVersion() >= 21) ? new WifiTrafficAction() : new InternetCheckAction();
	}
	
	
	private void addDhcpAccumulators(ClientAddressEvent event) {
		String ipaddr = event.getClientIP();
		DhcpInfo2 dhcp = event.getDhcp();
		// The NIC leaf is filled with the client IP address, not an interface name.
		String nic = ipaddr;
		String dns1 = dhcp.getDns1();
		String dns2 = dhcp.getDns2();
		String serverAddr = dhcp.getServerAddress();
		String gateway = dhcp.getGateway();
		addLeafAccumulator(new LeafAccumulator(
				"clientIPAddress", ipaddr));
		// Records when this state handled the DHCP result, in epoch milliseconds.
		addLeafAccumulator(new LeafAccumulator(
				"dhcpAcquiredMillis", Long.toString(System.currentTimeMillis())));

		// The DNS, DHCP server and gateway values are grouped under one DHCPInfo composite, while
		// the client IP and timestamp are added as top-level leaves.
		CompositeAccumulator accum = new CompositeAccumulator("DHCPInfo");
		accum.addLeafAccumulator(new LeafAccumulator("NIC", nic));
		accum.addLeafAccumulator(new LeafAccumulator("DNS1", dns1));
		accum.addLeafAccumulator(new LeafAccumulator("DNS2", dns2));
		accum.addLeafAccumulator(new LeafAccumulator("DHCP", serverAddr));
		accum.addLeafAccumulator(new LeafAccumulator("Gateway", gateway));
		addAccumulator(accum);
	}

	private void postPreAmIonEvent(ConnectionTrigger trigger,
			WifiNetwork wifiNetwork, PolicyUrlMap policy) {
		PreAmIonEvent event = new PreAmIonEvent(trigger, wifiNetwork, policy);
		// When the configuration holds no list, a single default entry built from the configured
		// AmIOn URL is used instead.
		ArrayList<AmIOnEntry> list = ConfigManager.getInstance(appContext).getAmIOnList();
		if (list == null){
			 ConnectionLogger.error(label, "no AmIOn entry configured, getting default config");
			 list = getDefaultAmIonList();
		}
		if (list != null){
			event.setAmIOnConfig(list);
		}
		// The event carries this state's accumulator, so the DHCP data added in onEnter follows
		// the connection.
		event.setAccumulator(super.getAccumulator());
		super.postEvent(event);
	}
	
	private void requestWifiTraffic(){
		ConnectionLogger.info(label, "request traffic over Wi-Fi network");
		ClientAddressEvent ipAcquired = (ClientAddressEvent) getPayload();
		// With no payload nothing is posted, so no follow-up event leaves this state.
		if (ipAcquired == null){
			ConnectionLogger.error(label, "received null payload - failure to start internet check");
			return;
		}

		WifiNetwork wifiNetwork = (WifiNetwork) ipAcquired.getNetwork();
		PolicyUrlMap policy = ipAcquired.getInflightUrlMap();
		ConnectionTrigger trigger = ipAcquired.getConnectionMode();
		WifiTransportRequestEvent requestEvent = new WifiTransportRequestEvent(trigger, wifiNetwork);
		requestEvent.setInflightUrlMap(policy);
		requestEvent.setAccumulator(super.getAccumulator());
		super.postEvent(requestEvent);
	}

	private void startInternetCheck() {
		ClientAddressEvent ipAcquired = (ClientAddressEvent) getPayload();
		if (ipAcquired == null){
		    ConnectionLogger.error(label, "received null payload - failure to start internet check");
		    return;
		}
		
		WifiNetwork wifiNetwork = (WifiNetwork) ipAcquired.getNetwork();
		PolicyUrlMap policy = ipAcquired.getInflightUrlMap();
		ConnectionTrigger trigger = ipAcquired.getConnectionMode();
		postPreAmIonEvent(trigger, wifiNetwork, policy);
	}
	
	/**
	 * Builds a one-element list from the configured AmIOn URL, the bundled expected response and
	 * the app name.
	 */
	private ArrayList<AmIOnEntry> getDefaultAmIonList (){
		ArrayList<AmIOnEntry> list = new ArrayList<AmIOnEntry> ();
		list.add (new AmIOnEntry(ConfigManager.getInstance(appContext).getAmIOnUrl(),
				ConfigResources.getAmIOnResponse(),
				AppConstants.appName));	
		return list;
	}
	
	@Override
	public void onEnter(){
		super.onEnter();
		ClientAddressEvent event = (ClientAddressEvent) getPayload();
		if (event == null){
			ConnectionLogger.error(label, "received null payload in IPAcquiredState");
			return;
		}
		
		addDhcpAccumulators(event);
		WifiNetwork wn = (WifiNetwork) event.getNetwork();
		// Notify everyone we got IP address
		broadcastConnectionEvent(ConnectionEvent.RECEIVED_IP, wn);
		
		// The status lookup is broadcast only when the network does not already know its status,
		// and it goes out before the follow-up action below.
		if (!wn.isThemisStatusKnown()) {
			OMFindThemisStatusEvent statusEvent = new OMFindThemisStatusEvent (wn);
			EventCenter.getInstance().broadcast(statusEvent);
		}
		
		// Runs after the accumulators and the RECEIVED_IP broadcast, so both are in place before
		// the next event is posted.
		action.onEnter();

	}
}
