/*
 * Collects what a login step needs for a Wi-Fi network. The constructor fixes the credentials, the
 * probe ConfigEvent and the pre-auth probe HTTP response, and later handlers attach the probe
 * entry list, in-flight auth and auth-check URLs, login data, key material and a login flag
 * through setters. Every setter-backed field is null, or false for the flag, until its setter
 * runs, so readers must allow for values that have not been filled in yet.
 */
package com.sollevel.conn.event;

import com.sollevel.auth.fhis.data.FhisNetwork;
import com.sollevel.config.PolicyUrl;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.http2.HttpResponse2;

import java.util.ArrayList;

public class AuthInfoEvent extends ConnectionEvent {

	private FhisNetwork fhisLoginData;
	private boolean dsLoginAfterAmIon;

	/**
	 * The final fields are set once in the constructor and can only be read afterwards.
	 */
	private final ConfigEvent amIOnResult;

	private final HttpResponse2 preAuthProbeResponse;

	/**
	 * Set through setAmIonList, which stores the caller's list reference, so later changes to that
	 * list are visible through getAmIonList.
	 */
	private ArrayList<AmIOnEntry> amIOnList;
	private PolicyUrl inflightAuthUrl;
	private PolicyUrl inflightAuthCheckUrl;

	private final Credentials credentials;

	private String iseelPublicKey;
	private String iseelKeyVersion;
	private String iseelAlgorithm;

	/**
	 * @param mode
	 * @param network
	 * @param credentials
	 * @param amIOnResult
	 * @param authProbeResult
	 */
	public AuthInfoEvent(ConnectionTrigger mode, WifiNetwork network, Credentials credentials, ConfigEvent amIOnResult, HttpResponse2 authProbeResult)
	{
		// The authProbeResult argument is the one exposed as getPreAuthProbeResponse.
		super(mode, network);
		this.amIOnResult = amIOnResult;
		this.preAuthProbeResponse = authProbeResult;
		this.credentials = credentials;
	}

    public FhisNetwork getFhisLoginData() {return fhisLoginData;}
    public ConfigEvent getAmIOnResult() { return amIOnResult; }
    public HttpResponse2 getPreAuthProbeResponse() {return preAuthProbeResponse;}
	public ArrayList<AmIOnEntry> getAmIonList() {return amIOnList;}
    public Credentials getCredentials() {return credentials;}

    /**
     * The auth URL and the auth-check URL are independent, so setting one leaves the other null.
     */
    public PolicyUrl getInflightAuthUrl() { return inflightAuthUrl; }
    public void setInflightAuthUrl(PolicyUrl authUrl) { this.inflightAuthUrl = authUrl; }

    public PolicyUrl getInflightAuthCheckUrl() { return inflightAuthCheckUrl; }
    public void setInflightAuthCheckUrl(PolicyUrl authCheckUrl) { this.inflightAuthCheckUrl = authCheckUrl; }

    /*
    * ISEEL public key, key version and algorithm
     */
    public String getISEELPublicKey() { return iseelPublicKey; }
    /**
     * The key, version and algorithm have separate setters, so a reader cannot assume all three
     * were set together.
     */
    public void setISEELPublicKey(String key) { this.iseelPublicKey = key; }
    public String getISEELKeyVersion() { return iseelKeyVersion; }
    public void setISEELKeyVersion(String version) { this.iseelKeyVersion = version; }
    public String getISEELAlgorithm() { return iseelAlgorithm; }
    public void setISEELAlgorithm(String algorithm) { this.iseelAlgorithm = algorithm; }

    public boolean isDSLoginAfterAmIon() { return this.dsLoginAfterAmIon;}
    public void setDSLoginAfterAmIon(boolean dsLoginAfterAmIon) { this.dsLoginAfterAmIon =  dsLoginAfterAmIon; }

	public void setAmIonList(ArrayList<AmIOnEntry> list) { this.amIOnList = list; }
	/**
	 * Fills the field that getFhisLoginData returns.
	 */
	public void setFhisLoginInfo(FhisNetwork fhisLoginData) {this.fhisLoginData = fhisLoginData;}
}
