/*
 * Extends the probe result event with the outcome of a pre-authentication probe, which is fixed at
 * construction. It also carries credentials, a flag and a notifications callback that stay at null
 * or false until later stages set them.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.notify.AcaMigrationCallback;

public class AmIOnProbeResultEvent extends AmIOnResultEvent {

	/**
	 * Credentials, login flag and callback are mutable so that later handlers can attach them to
	 * the same event as it passes along.
	 */
	private Credentials credentials = null;
	private PreAuthProbeEvent preAuthProbeResult = null;
	private boolean dsLoginAfterAmIon = false;
	private AcaMigrationCallback notificationsCallback = null;

	public AmIOnProbeResultEvent(ConfigEvent amIon, PreAuthProbeEvent authProbeResult, ConnectionTrigger mode, WifiNetwork network) {
		super(amIon, mode, network);
		// The stored reference may be null if the caller passes null; nothing here checks it.
		preAuthProbeResult = authProbeResult;
	}

	public PreAuthProbeEvent getPreAuthProbeResult() { return preAuthProbeResult; }

    public Credentials getCredentials() { return credentials; }
    public void setCredentials(Credentials credentials) { this.credentials = credentials; }
    public boolean getDSLoginAfterAmIon() { return dsLoginAfterAmIon; }
    public void setDSLoginAfterAmIon(boolean flag) { dsLoginAfterAmIon = flag; }
	public AcaMigrationCallback getNotificationsCallback() { return notificationsCallback; }
	public void setNotificationsCallback(AcaMigrationCallback callback) { notificationsCallback = callback; }
}
