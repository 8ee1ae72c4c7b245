/*
 * Models one Wi-Fi network seen by the device and drives how the app joins it. Scan data from the
 * constructor or updateFromScanResult fills SSID, BSSID, signal and a security string.
 * loadDirectoryRecord then looks up stored network records and builds an ordered AuthRecordList;
 * when a usable Themis response with a known ranking status is present, it reorders that list by
 * predicted success. The head of the list supplies the current networkRecord, and accessType and
 * accessTypeOverride are derived from it. getNextEnabledAuthRecord, skipCurrentNwRecord and
 * resetAuthRecordIteration walk the list during connection attempts, and updateWifiConfiguration
 * writes SSID, key and EAP settings into an Android WifiConfiguration. The methods that read or
 * change themisNetworks or the access point collections are synchronized on the instance.
 */
package com.sollevel.conn.wlan;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiEnterpriseConfig.Phase2;
import android.os.Build;
import android.text.TextUtils;

import com.fendatro.smartconnect.credentials.LoginCredentials;
import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthRecordBuilder;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.cert.CertKey;
import com.sollevel.cert.CertificateManager;
import com.sollevel.cert.CertificateWrapper;
import com.sollevel.config.CMPolicyParser;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.PreferredNetworksManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.config.WifiNetworkRecordList;
import com.sollevel.blacklist.BlacklistStore;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.DataSource;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.provisioning.model.ProfileRecord;
import com.sollevel.themis.ProbeResult;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.themis.ThemisApResponse;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Extends ConnectionInfo with DataSource.WIFI; both constructors start the inherited
 * connectionStatus at DISCONNECTED.
 */
public final class WifiNetwork extends ConnectionInfo implements Comparable<WifiNetwork>
{
	private static final String TAG = "OM.WiFiNetwork";
	private static final String TAG_THEMIS = "OM.Themis";

	/**
	 * Currently selected network record. loadNetworkRecord, getNextEnabledAuthRecord and
	 * setNetworkRecord replace it and then rederive accessType and accessTypeOverride from it.
	 * initFhisNetworkFields sets the types to FHIS directly instead. The scan constructor and
	 * updateFromScanResult install a placeholder with UNKNOWN source; the no-argument constructor
	 * leaves it null, which makes getAccessType return Other.
	 */
	public WifiNetworkRecord networkRecord;

	/**
	 * <p>
	 * An auth method may requires some custom key words to be interpreted.
	 *  
	 * %u - username
	 * %a - prefix
	 * %p - password
	 * %d - domain
	 */

	private static String usernameTemplate = "%u|Username|username";
	private static String prefixTemplate = "%a|<Prefix>|<prefix>";
	private static String passwordTemplate = "%p";
	private static String domainTemplate = "%d|Domain|domain";
	/**
	 * Immutable snapshot of one BSSID's signal level and frequency. The constructor is private, so
	 * instances are created only inside WifiNetwork, and clone returns a new object holding the
	 * same three values.
	 */
	public static class AccessPoint
	{
		private final String bssid;
		private final int signalLevel;
		private final double frequency;

		private AccessPoint(String bssid, int signalLevel, double frequency) 
		{
			this.bssid = bssid;
			this.signalLevel = signalLevel;
			this.frequency = frequency;
		}

		@Override
		public boolean equals(Object o) {
			// Two access points are equal when their BSSIDs match. Signal and frequency are
			// ignored, so a set holds one entry per BSSID.
			return o instanceof AccessPoint && bssid.equals(((AccessPoint) o).bssid);
		}

		public String getBssid() 
		{
			return bssid;
		}

		public double getFrequency() 
		{
			return frequency;
		}

		public int getSignalLevel() 
		{
			return signalLevel;
		}

		@Override
		public int hashCode() {
			return bssid.hashCode();
		}

		@Override
		public String toString() 
		{
			return "bssid = " + bssid + ", signalStr = " + signalLevel + ", frequency = " + frequency;
		}

		@Override
		public AccessPoint clone() 
		{
			return new AccessPoint(bssid, signalLevel, frequency);
		}
	}


	// AP specific
	public int priority = -1;
	/**
	 * -1 means no id yet. updateFromScanResult changes -1 to -2, and updateWifiConfiguration
	 * copies whatever value is here into the configuration.
	 */
	public int networkId = -1;
	public String ssid = "";
	public String bssid = "";
	/**
	 * BSSID without its colons, kept in step with bssid by the scan constructor and setBssid;
	 * clear empties both.
	 */
	public String bssidStripped = "";
	public String capabilities = "";
	/**
	 * Expected to hold WEP, WPA, WPA2, 8021X, EAP or Open, as produced by getScanResultSecurity.
	 * configureSecurity branches on exact, case-sensitive matches.
	 */
	public String security = "";

	/**
	 * Default of -100 until a scan sets it; setSignal raises values below -100 to -99.
	 */
	public int signalLevel = -100;
	public int uiSignalLevel = -100;
	public double frequency = -1;

	public boolean configured = false;
	public boolean hidden = false;
	public boolean pinned = false;

	private AuthMethod accessType = AuthMethod.Unknown;
	private AuthMethod accessTypeOverride = AuthMethod.Unknown;

	/**
	 * Ordered candidate auth records, starting as an empty list. loadDirectoryRecord,
	 * initFhisNetworkFields and reorganizeAuthRecords replace it, and copy shares it by reference
	 * with clones.
	 */
	AuthRecordList authRecords = new AuthRecordList(null, false);
	/**
	 * -1 means iteration has not started. getCurrentAuthRecord then falls back to record 0, and
	 * nextEnabledRecordIndex starts scanning at 0.
	 */
	private int authRecordIndex = -1;

	private CMPolicyParser.NetworkPolicy cmPolicy = null;

	/**
	 * Default of 3; setRank also stamps rankTime.
	 */
	private int rank = 3;
	
	public boolean pending = false;
	private boolean canUseThemis = false;
	private boolean directoryInformationLoaded = false;
	private boolean roamingAlertShown;
	private boolean themisFalsePositive;
	private boolean falsePositiveNetwork;
	private boolean blackListedInPreAuth;
	private ProfileRecord preAuthAction;
	private boolean sendFalsePositiveRecord;
	//Convenience flag is set if the network is already in the user preferred networks config.
	private boolean preferred;
	private boolean userProbSuccess;
	// Set when user probing is allowed for this network.
	private boolean userProbeEnabled, managedQoEFlag ;

	private long rankTime;
	/**
	 * Stays at -1 until OnLoginSuccess sets it to 5. getThemisDerivedConfidence returns it only
	 * while the Themis ranking status is not known.
	 */
	private int themisDefaultConfidence = -1;
	private String eapInnerIdentity;
	private String eapOuterIdentity;

	private int noConnectReason = 0;

	private WifiNetworkRecordList networkRecords;


	/**
	 * -1 until set. Only 2 and 50 count as known in isThemisStatusKnown, which gates both
	 * reorganizeAuthRecords and getThemisDerivedConfidence.
	 */
	private int themisRankingStatus = -1;
	/**
	 * Probe results from the last usable Themis response. setThemisNetworksResponse clears and
	 * refills this same list object, and copy shares it by reference.
	 */
	private ArrayList<ProbeResult> themisNetworks = new ArrayList<>();
	//Latest T&C message.
	private String tcMsg;
	private ThemisApResponse.SourceType themisDataSource;
	private int themisMinSignalLevel = -1;
	/**
	 * Keyed by BSSID through AccessPoint.equals, so each BSSID appears once.
	 */
	private HashSet<AccessPoint> accessPoints = new HashSet<>();
	/**
	 * A value of 1 makes reorganizeAuthRecords ignore the Themis results entirely and keep only a
	 * placeholder record.
	 */
	private int profileRestricted = 0;
	private boolean movingNetwork = false;
	/**
	 * Ordered history of access points. The string overload of addHopOnAccessPoint drops an
	 * immediate repeat of the last entry.
	 */
	private ArrayList<AccessPoint> hopOnAccessPoints = new ArrayList<AccessPoint>();
	private String captchaURL;


	private String wifiKey;
	private LoginCredentials smcCredential;
	private QoeMetrics themisQoE;
	/**
	 * 0 by default and through setPassword(String), and read only by the WEP branch of
	 * configureSecurity. There, 0 chooses quoting by key shape, 1 always quotes, and any other
	 * value passes the key raw.
	 */
	private int passwordMode;


	// default states
	public WifiNetwork()
	{
		// No network record is created here, so networkRecord stays null and getAccessType reports
		// Other until a record is loaded.
		super(DataSource.WIFI);
		this.ssid = "";
		this.networkId = -1;
		this.hidden = false;
		this.connectionStatus = ConnectionEvent.DISCONNECTED;
	}

	public WifiNetwork(String ssid, String bssid, String capabilities, int signalLevel, double frequency, String security)
	{
		super(DataSource.WIFI);
		// Surrounding double quotes are removed through stripSsidQuotes when the reported SDK is
		// JELLY_BEAN_MR1 or later; earlier versions keep the SSID as given, with null turned into
		// empty.
		this.ssid = DeviceIdentity.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? stripSsidQuotes(ssid) : StringUtils.null2Empty(ssid);
		this.bssid = StringUtils.null2Empty(bssid);
		this.bssidStripped = stripBssid(this.bssid);
		this.capabilities = StringUtils.null2Empty(capabilities);
		this.signalLevel = signalLevel;
		this.frequency = frequency;
		this.security = security;
		// Runs after ssid and security are set because createPlaceholderRecord reads both.
		// security is stored exactly as passed, without the null-to-empty step that setSecurity
		// applies.
		this.networkRecord = createPlaceholderRecord();
		this.connectionStatus = ConnectionEvent.DISCONNECTED;
	}

	/**
	 * Returns the text before the first '-', or the whole string when it has none; PEAP-MSCHAPV2
	 * gives PEAP and TLS gives TLS.
	 */
	private String firstSegment(String str)
	{
		String[] toks = str.split("-");
		return toks[0];
	}

	/**
	 * Sets the fallback confidence to 5, the same value a known, non-false-positive network gets.
	 * It has an effect only while the ranking status is unknown.
	 */
	public void OnLoginSuccess() {
		themisDefaultConfidence = 5;
	}


	void setAccessTypeOverride(AuthMethod accessType){
		accessTypeOverride = accessType;
	}

	/**
	 * Makes the first auth record's network record current. When the list is empty or its head is
	 * null, networkRecord, wifiKey and the access types keep their previous values. A non-empty
	 * security key overwrites wifiKey, but an empty one leaves a user-entered key in place. hidden
	 * becomes the inverse of the record's broadcast flag.
	 */
	private void loadNetworkRecord()
	{
		if ((authRecords.size() > 0) && authRecords.get(0) != null)
		{
			this.networkRecord = authRecords.get(0).getNwRecord();
		}
		else
		{
			ConnectionLogger.i(TAG, "Not a OMC managed network");
			return;
		}
		if (networkRecord != null){
			if ((networkRecord.getSecurityKey() != null) && (networkRecord.getSecurityKey().length() > 0))
			{
				wifiKey = networkRecord.getSecurityKey();
			}
			updateAccessTypes();

			hidden = !networkRecord.getBroadcast();
		}
	}

	/**
	 * Clears all five allowed bit sets first, so flags from an earlier security mode on the same
	 * WifiConfiguration do not survive. A security string other than the six handled values leaves
	 * the sets empty and sets nothing else.
	 */
	private void configureSecurity(Context context, WifiConfiguration config, Credentials credentials)
	{
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();			

		// The Open default is written back to the field, so later calls such as hasSecurity and
		// requiresPsk also see Open.
		if (TextUtils.isEmpty(security))
		{
			security = "Open";
			ConnectionLogger.w(TAG, "Empty security, assuming open");
		}

		// Configure the security
		if (security.equals("WEP")) 
		{
			if (!TextUtils.isEmpty(wifiKey))
			{
				// With passwordMode 0, a 10-, 26- or 58-character hex key such as 0123456789 is
				// written bare, while a key like abc12 is wrapped in double quotes.
				if (passwordMode == 0)
				{
					if (isWepKey(wifiKey))
					{
						config.wepKeys[0] = wifiKey;
					}
					else
					{
						config.wepKeys[0] = convertToQuotedString(wifiKey);
					}
				}
				else
				{
					// Passphrase specific passwordMode
					// based on if we need to send the wifiKey as a hex string or ascii string.
					config.wepKeys[0] = (passwordMode == 1) 
							? convertToQuotedString(wifiKey) : wifiKey;
				}
			}

			// Only key slot 0 is filled, so it is the transmit key. Both open and shared
			// authentication are allowed, with no key management.
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(KeyMgmt.NONE);

			// Groupcipher
			config.allowedGroupCiphers.set(GroupCipher.WEP40);
			config.allowedGroupCiphers.set(GroupCipher.WEP104);
		} 
		else if (security.equals("WPA") || security.equals("WPA2")) 
		{
			// Groupcipher
			config.allowedGroupCiphers.set(GroupCipher.TKIP);
			config.allowedGroupCiphers.set(GroupCipher.CCMP);

			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);

			// Pairwise cipher
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);

			// Protocols (wpa, wpa2)
			config
			.allowedProtocols
			.set(security.equals("WPA2") ? WifiConfiguration.Protocol.RSN : WifiConfiguration.Protocol.WPA);

			// Set preSharedKey string
			if (!TextUtils.isEmpty(wifiKey)) 
			{
				// A 64-digit hex string is a raw PSK and goes in unquoted; anything else is
				// treated as a passphrase and quoted. An empty wifiKey leaves preSharedKey as the
				// configuration already had it.
				boolean hex = wifiKey.length() == 64 && isHexString(wifiKey);

				config.preSharedKey = hex ? wifiKey : convertToQuotedString(wifiKey);
			}
		}
		else if (security.equals("EAP"))
		{
			// Groupcipher
			config.allowedGroupCiphers.set(GroupCipher.TKIP);
			config.allowedGroupCiphers.set(GroupCipher.CCMP);

			// KeyGroup
			config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);

			// Pairwise cipher
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);

			// Protocols (wpa, wpa2)
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

			// WifiEnterpriseConfig exists from JELLY_BEAN_MR2 on; older releases get EAP settings
			// through reflected enterprise fields.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				configureEapNewApi(context, config, credentials);
			}
			else
			{
				configureEapLegacy(context, config, credentials);
			}
		}
		else if (security.equals("8021X"))
		{
			// Groupcipher
			config.allowedGroupCiphers.set(GroupCipher.TKIP);
			config.allowedGroupCiphers.set(GroupCipher.CCMP);

			// KeyGroup
			config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);

			// Pairwise cipher
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			// Unlike the EAP branch, this branch also allows no pairwise cipher and sets no
			// identity, password or certificate.
			config.allowedPairwiseCiphers.set(PairwiseCipher.NONE);

			// Protocols (wpa, wpa2)
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		}
		else if (security.equals("Open"))
		{
			// Open network
			config.allowedKeyManagement.set(KeyMgmt.NONE);
		}
	}

	public synchronized void addAccessPoint(String bssid, int signalLevel, double frequency) {

		// A null or empty BSSID is ignored.
		if (StringUtils.isNullOrEmpty(bssid)){
			return;
		}
		AccessPoint accessPoint = new AccessPoint(bssid, signalLevel, frequency);

		// Remove accessPoint before adding in order to update the mmetadata. (signal level,..)
		accessPoints.remove(accessPoint);
		// HashSet.add keeps an existing equal element, so without the remove the old signal and
		// frequency would stay.
		accessPoints.add(accessPoint);

	}

	/**
	 * Entries whose BSSID is already present are not replaced and keep their old signal and
	 * frequency, unlike in addAccessPoint.
	 */
	public synchronized void addAccessPoints(HashSet<AccessPoint> accessPoints){
		this.accessPoints.addAll(accessPoints);
	}

	/**
	 * Appends without the empty-BSSID and repeat checks of the string overload.
	 */
	public synchronized void addHopOnAccessPoint(AccessPoint accessPoint){
		hopOnAccessPoints.add(accessPoint);
	}

	public synchronized void addHopOnAccessPoint(String bssid, int signalLevel, double frequency){
		if (StringUtils.isNullOrEmpty(bssid)){
			return;
		}
		AccessPoint accessPoint = new AccessPoint(bssid, signalLevel, frequency);
		// Only a repeat of the most recent entry is dropped; for example, BSSIDs A, A, B, A are
		// stored as A, B, A.
		if(!hopOnAccessPoints.isEmpty() && hopOnAccessPoints.get(hopOnAccessPoints.size()-1).getBssid().equals(bssid)){
			ConnectionLogger.d(TAG, "Last AP is same with the current one");
		}else{
			hopOnAccessPoints.add(accessPoint);
		}
	}


	/**
	 * True only when the last setThemisNetworksResponse call reported the response as usable.
	 */
	public boolean canUseThemisResponse() {
		return canUseThemis;
	}



	/**
	 * Builds records for a Themis-suggested method that has no existing auth record. GC, CG, GIS
	 * and FLT1 create a THEMIS-sourced record with IPASS/ passed to both the record and the
	 * AuthRecord, plus the auth format from ConfigManager. DS creates a plain record, and X8021
	 * and CUSTOM rebuild records from networkRecords. FHIS adds a record only when the FHIS
	 * database holds data for this SSID, and any other method adds nothing.
	 */
	private void addRecordsForType(Context context,  List<AuthRecord> records, ProbeResult probe, AuthMethod authMethod, boolean userprobe) {

		AuthRecord newRec;
		switch(authMethod) {
		case GC:
		case CG:
		case GIS:

			WifiNetworkRecord record = new WifiNetworkRecord(ssid, "IPASS/", "",
					probe.type, "", 
					android2ipassWifiEncryption(security), "", 
					WifiNetworkRecord.NetworkSource.THEMIS, 1, "-108", "0");
			
			record.setPasswordMode(UserPreferences.getInstance(context));
			// probe.probe == 1 marks the record as a Themis probe; userprobe tells whether it came
			// from the below-threshold user-probe path.
			newRec = new AuthRecord(record, ConfigManager.getInstance(context).getAuthFormat(""), "IPASS/", "", true, probe.probe == 1, userprobe);
			records.add(newRec);
			break;

		case DS:

			WifiNetworkRecord recordds = new WifiNetworkRecord(ssid, "", "",
					probe.type, "", 
					android2ipassWifiEncryption(security), "", 
					WifiNetworkRecord.NetworkSource.THEMIS, 1, "-109", "0");

			recordds.setPasswordMode(UserPreferences.getInstance(context));
			newRec = new AuthRecord(recordds, userprobe);
			records.add(newRec);
			break;

		case X8021:
		case CUSTOM:
			AuthRecordList list = AuthRecordBuilder.getInstance().buildAuthRecords(context, networkRecords);

			if (list.size() > 0 ) {
				records.addAll(list.getAllRecords());
			}	
			break;

		case FHIS:
			FhisData fhisData = FhisDbHelper.getInstance(context).getFhisData(ssid);
			if (fhisData != null)
			{
				WifiNetworkRecord recordfhis = new WifiNetworkRecord(ssid, "", "",
						probe.type, "", 
						android2ipassWifiEncryption(security), "", 
						WifiNetworkRecord.NetworkSource.THEMIS, 1, "-111", "0");
				recordfhis.setJsFhisData(fhisData);
				recordfhis.setFhisDatabaseChecked(true);

				recordfhis.setPasswordMode(UserPreferences.getInstance(context));
				newRec = new AuthRecord(recordfhis, userprobe);
				records.add(newRec);	
			}
			break;
		case FLT1:

			WifiNetworkRecord recordflt = new WifiNetworkRecord(ssid, "IPASS/", "",
					probe.type, "", 
					android2ipassWifiEncryption(security), "", 
					WifiNetworkRecord.NetworkSource.THEMIS, 1, "-112", "0");

			recordflt.setPasswordMode(UserPreferences.getInstance(context));
			newRec = new AuthRecord(recordflt, ConfigManager.getInstance(context).getAuthFormat(""), "IPASS/", "", true, probe.probe == 1, userprobe);
			records.add(newRec);
			break;

		default:

			break;

		}
	}
	/**
	 * Maps the probe's type, upper-cased, to an AuthMethod. Existing records for that method are
	 * reused, with their Themis probe and user-probe flags overwritten from this probe, so the
	 * same AuthRecord objects move into the new ordered list. New records are built only when none
	 * exist.
	 */
	private void addRecordsForAccessType(Context context, List<AuthRecord> records, ProbeResult probe, boolean userprobe) {


		AuthMethod authMethod = NetworkUtil.getAccessType(probe.type.toUpperCase());
		List<AuthRecord> altlist = authRecords.getAuthRecordsForAuthMethod(authMethod);
		if (altlist.size() > 0 ) {
			Iterator<AuthRecord> itr = altlist.iterator();
			while(itr.hasNext()) {			
				AuthRecord authrec = itr.next();
				authrec.setThemisProbe(probe.probe == 1);
				authrec.setThemisUserProbe(userprobe);
			}
			records.addAll(altlist);

		}else {

			addRecordsForType(context, records, probe, authMethod, userprobe);
		}		
	}


	/**
	 * Rebuilds authRecords in Themis order and returns true. It returns false and changes nothing
	 * when the results are missing, the response was not usable, or the ranking status is not
	 * known. When nothing qualifies, a placeholder record is used, and loadNetworkRecord then
	 * makes the new head current.
	 */
	private synchronized boolean reorganizeAuthRecords(Context context) {
		if (themisNetworks == null || !isThemisStatusKnown() || !canUseThemisResponse()){
			return false;
		}

		ConnectionLogger.d(TAG, "Reorganizing auth records based on Themis response");

		// Create a new authRecords
		List<AuthRecord> orderedRecords = new ArrayList<>();
		// Only the first stored record's source decides whether directory data exists.
		boolean hasDirectories = networkRecords != null && networkRecords.size() > 0 && 
				networkRecords.get(0).getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY;

		// Skip the Themis response when the profile restriction flag is set.
		if (profileRestricted != 1)
		{
			if (themisNetworks.size() == 0)
			{
				// An empty Themis answer for a directory network marks it a false positive: its
				// records are dropped, a placeholder takes their place, the no-connect reason
				// becomes 7 and listeners are notified. Without directory data, the network is
				// simply not a false positive.
				if (hasDirectories)
				{
					ConnectionLogger.i(TAG, String.format("Marking %s as false positive based on Themis response", ssid));
					themisFalsePositive = true;

					authRecords.dropAllRecords();

					WifiNetworkRecord placeholder = createPlaceholderRecord();
					orderedRecords.add(new AuthRecord(placeholder));
					setNoConnectReason(7);

					EventCenter.getInstance().broadcast(new OMThemisFalsePositiveResponseEvent(WifiNetwork.this));
				}
				else
				{
					themisFalsePositive = false;
				}
			}
			else
			{
				ProbeResult[] results = themisNetworks.toArray(new ProbeResult[themisNetworks.size()]);

				// Sorts by predictedSuccess, highest first, so scores 80, 20, 55 become 80, 55,
				// 20. Arrays.sort on objects is stable, so equal scores keep their response order.
				Arrays.sort(results, new Comparator<ProbeResult>() {
					@Override
					public int compare(ProbeResult result1, ProbeResult result2) {
						if (result1.predictedSuccess == result2.predictedSuccess) {
							return 0;
						} else if (result1.predictedSuccess > result2.predictedSuccess) {
							return -1;
						} else {
							return 1;
						}
					}
				});

				// Only results at or above the ranking threshold count as access networks.
				boolean accessNWFound = false;
				for (ProbeResult probeResult: results) {
					// The threshold is read from UserPreferences on every pass. With a threshold
					// of 50 and scores 80, 55 and 20, where only the 20 entry has probe == 1,
					// records are added for 80 and 55 normally and for 20 as a user probe.
					// Below-threshold results with any other probe value are dropped.
					if (probeResult.predictedSuccess >= UserPreferences.getInstance(context).getMinimumRankingThreshold()){
						addRecordsForAccessType(context, orderedRecords, probeResult, false);
						accessNWFound = true;
					} else if (probeResult.probe == 1) {
						ConnectionLogger.i(TAG, "found network:", ssid, " for userProbe", probeResult.predictedSuccess);
						//add records for user probes too if it is enabled
						addRecordsForAccessType(context, orderedRecords, probeResult, true);
					}
				}

				// One qualifying result is enough to clear the flag; results added only as user
				// probes leave it set.
				if (accessNWFound == false) {
					//set TRUE only if not accessNWFound!!
					themisFalsePositive = true;
				}
				else {
					themisFalsePositive = false;
				}
			}
		}


		// Read before authRecords is replaced, so an earlier exclusive marking survives the
		// rebuild.
		boolean isExclusive = authRecords.isExclusive();

		// Reached when profile restriction skipped Themis or no result produced a record. The
		// placeholder keeps authRecords non-empty, so get(0) calls find an entry.
		if (orderedRecords.size() == 0)
		{
			WifiNetworkRecord placeholder = createPlaceholderRecord();
			orderedRecords.add(new AuthRecord(placeholder));
		}

		authRecords = new AuthRecordList(context, orderedRecords, true, isExclusive);

		loadNetworkRecord();
		ConnectionLogger.v(TAG + "-" + TAG_THEMIS, authRecords.getLogString());
		return true;
	}

	// Translate Android's wifi encryption levels to the app's numeric encryption codes.
	public static String android2ipassWifiEncryption(String android)
	{
		// Strings not matched below fall back to 1, the same code as Open.
		if (android.equals("Open"))
		{
			return "1";
		}

		if (android.equals("WEP"))
		{
			return "2";
		}

		if (android.equals("WPA"))
		{
			return "16";
		}

		if (android.equals("WPA2"))
		{
			return "512";
		}
		if (android.equals("8021X"))
		{
			// The combined codes are bitwise ORs returned as decimal strings: 4 | 8 gives 12, and
			// 64 | 128 | 1024 | 2048 below gives 3264.
			return Integer.toString(Integer.valueOf("4") | Integer.valueOf("8"));
		}

		if (android.equals("EAP"))
		{
			return Integer.toString(Integer.valueOf("64") | Integer.valueOf("128") | Integer.valueOf("1024") | Integer.valueOf("2048"));
		}

		return "1";
	}

	public void clear()
	{
		// Resets only the scan identity fields; security, records, access points and Themis state
		// are kept. signalLevel becomes -1 rather than the -100 default.
		ssid = "";
		bssid = "";
		bssidStripped = "";
		signalLevel = -1;
		capabilities = "";
		frequency = -1;
	}

	public synchronized void clearAccessPoints(){
		accessPoints.clear();
	}

	public synchronized void clearHopOnAccessPoints(){
		hopOnAccessPoints.clear();
	}

	@Override
	public synchronized WifiNetwork clone()
	{
		// Built through copy, so the clone shares authRecords, networkRecord, themisNetworks and
		// the hop-on list with the source, while access points are duplicated.
		WifiNetwork newNetwork = new WifiNetwork();
		newNetwork.copy(this);

		return newNetwork;
	}

	public int compareTo(WifiNetwork network)
	{
		// Pinned networks sort first, then SSIDs are compared ignoring case. For example, a pinned
		// Zeta comes before an unpinned alpha, and alpha comes before Beta when neither is pinned.
		if (this.equals(network))
		{
			return 0;
		}

		if ((pinned == true) && (network.pinned == false))
		{
			return -1;
		}

		if ((pinned == false) && (network.pinned == true))
		{
			return 1;
		}

		return this.ssid.compareToIgnoreCase(network.ssid);
	}

	public synchronized void copy(WifiNetwork network) 
	{
		// A null argument changes nothing. Lists and records are assigned by reference, so changes
		// made inside a shared list or record, such as disabling an auth record or refilling
		// themisNetworks, show in both objects.
		if (network == null)
		{
			return;
		}

		accessType = network.accessType;
		accessTypeOverride = network.accessTypeOverride;
		authRecords = network.authRecords;
		bssid = network.bssid;
		bssidStripped = network.bssidStripped;
		capabilities = network.capabilities;
		captchaURL = network.captchaURL;
		cmPolicy = network.cmPolicy;
		themisDataSource = network.themisDataSource;

		configured = network.configured;
		connectionStatus = network.connectionStatus;
		authRecordIndex = network.authRecordIndex;
		pending = network.pending;

		frequency = network.frequency;
		hidden = network.hidden;
		pinned = network.pinned;
		blackListedInPreAuth = network.blackListedInPreAuth;
		roamingAlertShown = network.roamingAlertShown;
		falsePositiveNetwork = network.falsePositiveNetwork;
		themisFalsePositive = network.themisFalsePositive;
		directoryInformationLoaded = network.directoryInformationLoaded;
		networkId = network.networkId;
		networkRecord = network.networkRecord;
		networkRecords = network.networkRecords;
		preAuthAction = network.preAuthAction;

		rank = network.rank;
		rankTime = network.rankTime;
		security = network.security;
		sendFalsePositiveRecord = network.sendFalsePositiveRecord;
		preferred = network.preferred;
		eapInnerIdentity = network.eapInnerIdentity;
		eapOuterIdentity = network.eapOuterIdentity;
		priority = network.priority;
		signalLevel = network.signalLevel;
		ssid = network.ssid;
		uiSignalLevel = network.uiSignalLevel;
		wifiKey = network.wifiKey;
		passwordMode = network.passwordMode;
		themisNetworks = network.themisNetworks;
		themisRankingStatus = network.themisRankingStatus;
		themisQoE = network.themisQoE;

		smcCredential = network.smcCredential;
		profileRestricted = network.profileRestricted;
		movingNetwork = network.movingNetwork;
		canUseThemis = network.canUseThemis;
		themisMinSignalLevel = network.themisMinSignalLevel;
		tcMsg = network.tcMsg;
		userProbSuccess = network.userProbSuccess;
		userProbeEnabled = network.userProbeEnabled;
		managedQoEFlag = network.managedQoEFlag;

		// Deep copy the access points.
		accessPoints.clear();
		for (AccessPoint ap : network.accessPoints){
			accessPoints.add(ap.clone());
		}

		themisDefaultConfidence = network.themisDefaultConfidence;
		// Unlike accessPoints, the hop-on history is shared with the source rather than copied.
		hopOnAccessPoints = network.hopOnAccessPoints;
	} 

	public void disableThemisProbeAuthRecords() {
		authRecords.skipThemisProbeRecords(ssid);
	}

	@Override
	public boolean equals(Object network) {
		// Two networks are equal when both their SSID and BSSID match.
		return network instanceof WifiNetwork && ssid.equals(((WifiNetwork) network).ssid)
				&& bssid.equals(((WifiNetwork) network).bssid);
	}

	public synchronized HashSet<AccessPoint> getAccessPointList(){
		// Returns the set itself rather than a copy, so later changes made through this object
		// show up in it.
		return accessPoints;
	}

	public AuthMethod getAccessType()
	{		
		// Without a current network record the type reads as Other, whatever accessType holds.
		if (networkRecord == null)
		{
			return AuthMethod.Other;
		}
		else
		{
			return accessType;
		}
	}

	public String getAuthMethod()
	{
		if (networkRecord != null)
		{
			return networkRecord.getAuthMethod();
		}
		else
		{
			return "";
		}
	}

	public AuthRecordList getAuthRecords() {
		return authRecords;
	}

	public String getBSSID() {
		return bssid;
	}

	public AuthMethod getBestAuthMethod() {
		// Reads the head of the list, not the record at authRecordIndex; an empty list or a null
		// head yields Other.
		if (authRecords == null || authRecords.size() <= 0 || (authRecords.get(0) == null)) {
			return AuthMethod.Other;
		}

		return authRecords.get(0).getAuthMethod();
	}

	public synchronized int getBestThemisPredictedSuccess() {

		int maxSuccess = -1;
		for (ProbeResult result : themisNetworks) {
			// Negative scores are ignored, and the result is -1 when no score is zero or more;
			// scores -1 and 40 give 40.
			if (result.predictedSuccess >= 0 && result.predictedSuccess > maxSuccess) {
				maxSuccess = result.predictedSuccess;
			}
		}
		return maxSuccess;
	}



	public String getCapabilities() {
		return capabilities;
	}

	public String getCaptchaURL() {
		return captchaURL;
	}

	public CMPolicyParser.NetworkPolicy getCmPolicy() {
		return cmPolicy;
	}

	public AuthRecord getCurrentAuthRecord()
	{
		// An index outside the list, including the initial -1, falls back to the first record.
		if (authRecordIndex >= 0 && authRecordIndex < authRecords.size())
		{
			return authRecords.get(authRecordIndex);
		}
		else
		{
			return authRecords.get(0);
		}
	}

	public String getDirID() {
		// Empty when there is no record, or when authentication is unsupported and the record is
		// not personal.
		if ((networkRecord == null) || !checkAuthSupported())
		{
			return "";
		}

		return networkRecord.getDirectoryId();
	}

	public double getFrequency() {
		return frequency;
	}

	public synchronized ArrayList<AccessPoint> getHopOnAccessPointList(){
		return hopOnAccessPoints;
	}

	public boolean getManagedQoEFlag() {
		return managedQoEFlag;
	}

	// Advances to the next enabled auth record and makes its network record current.
	public AuthRecord getNextEnabledAuthRecord()
	{
		int nextEnabledIndex = nextEnabledRecordIndex();

		if (nextEnabledIndex < authRecords.size())
		{
			authRecordIndex = nextEnabledIndex;
		}

		AuthRecord record = authRecords.get(authRecordIndex);
		if (record != null)
		{
			// The chosen record becomes current and the access types follow it, so getAccessType
			// and requiresUsernamePassword reflect the method being tried.
			networkRecord = record.getNwRecord();
			updateAccessTypes();
		}
		return record;
	}

	public int getNoConnectReason() {
		return noConnectReason;
	}

	public ProfileRecord getPreAuthAction() {
		return preAuthAction;
	}

	public int getRank() {
		return rank;
	}

	public LoginCredentials getSMCCredential() {
		return smcCredential;
	}

	public String getSSID() {
		return ssid;
	}    

	public String getSecurity() {
		return security;
	}

	public boolean getSendFalsePositiveRecord() {
		return sendFalsePositiveRecord;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public String getTCMsg() {
		return tcMsg;
	}

	public ThemisApResponse.SourceType getThemisDataSource() {
		return themisDataSource;
	}

	public int getThemisDerivedConfidence() 
	{
		// A known status gives 0 for a false positive and 5 otherwise. An unknown status gives the
		// default, which is -1 until OnLoginSuccess sets it to 5.
		if (isThemisStatusKnown())
		{
			return themisFalsePositive ? 0 : 5;		
		}
		else
		{
			return themisDefaultConfidence;
		}
	}

	public int getThemisMinSignalLevel()
	{
		return themisMinSignalLevel;
	}

	public QoeMetrics getThemisQoE() {
		return themisQoE;
	}

	public int getThemisRankingStatus() {
		return themisRankingStatus;
	}

	public String getWifiKey() {
		return wifiKey;
	}

	public boolean hasNextEnabledAuthRecord()
	{
		ConnectionLogger.i(TAG, "Size of mAuthRecordsList ::" ,Integer.toString(authRecords.size()));
		// True when some record after authRecordIndex is non-null and enabled;
		// nextEnabledRecordIndex returns -1 when none remains.
		if (nextEnabledRecordIndex() == -1)
		{
			return false;
		}

		if (nextEnabledRecordIndex() < authRecords.size())
		{
			return true;
		}
		return false;
	}

	public synchronized boolean hasAutoConnectableThemisResponse()
	{
		boolean found = false;
		// True when any stored Themis result has probe set to 0; results with probe 1 do not
		// count.
		for (ProbeResult result : themisNetworks)
		{
			if (result.probe == 0)
			{
				found = true;
				break;
			}
		}
		return found;
	}

	public boolean hasSecurity()
	{
		// Empty or null security counts as unsecured. The test is a substring check, so any value
		// containing Open counts as unsecured too.
		return (security != null && security.length() > 0 && !security.contains("Open"));
	}

	public synchronized boolean hasEmptyThemisNetworksResponse()
	{
		return (themisNetworks.size() == 0);
	}

	@Override
	public int hashCode()
	{
		// The hash combines the SSID and BSSID hashes, which equals() compares.
		return 31 * ssid.hashCode() + bssid.hashCode(); 
	}

	public void initFhisNetworkFields(Context context)
	{
		// Loads stored records for this SSID and security and sets the first one to auth method FH
		// before the auth records are built, so the builder sees FH. The access types are set to
		// FHIS directly instead of being derived from the record, and the exclusive flag comes
		// from the manual-login check in BlacklistStore.
		networkRecords = NetworkListStore.getInstance(context).getNetworkRecord(ssid, security);
		networkRecord = networkRecords.get(0);
		networkRecord.setAuthMethod("FH");
		authRecords = AuthRecordBuilder.getInstance().buildAuthRecords(context, networkRecords);

		if (networkRecord != null)
		{
			if ((networkRecord.getSecurityKey() != null) && (networkRecord.getSecurityKey().length() > 0))
			{
				wifiKey = networkRecord.getSecurityKey();
				networkRecord.setAuthMethod("FH");
			}

			boolean exclusive = BlacklistStore.getInstance(context).isManualLoginNetwork(ssid, bssid);			

			if (exclusive)
			{
				ConnectionLogger.d(TAG, "N/W is set exclusive from profile ", ssid);
				authRecords.setExclusive(exclusive);
			}						

			setAccessType(AuthMethod.FHIS);
			setAccessTypeOverride(AuthMethod.FHIS);

		}
	}

	public boolean isAssessSupported()
	{
		boolean assess = false;
		// True for directory networks and for networks that Themis either defined or marked as
		// false positive; toString uses it to decide whether to print the confidence.
		if (isDirectoryNetwork())
		{
			assess = true;
		}
		if (isThemisDefinedNetwork() || isThemisFalsePositiveNetwork())
		{
			assess = true;
		}
		return assess;
	}

	public boolean isAutoConnectable()
	{            
		boolean autoConnectable = true; 
		// Example: a WPA2 network with access type DS, not preferred and with no wifiKey, passes
		// this switch but is rejected below because a PSK is required and missing.
		switch (accessType) {			
		case GC:
		case CG:
		case FLT1: 	
			autoConnectable = false;
			break;
		case Other:
		case Unknown:
			// Only directory or Themis sourced records can auto connect.
			if ( networkRecord == null ||
			(networkRecord.getSource() != WifiNetworkRecord.NetworkSource.DIRECTORY && networkRecord.getSource() != WifiNetworkRecord.NetworkSource.THEMIS) ) {

				autoConnectable = false;
			}
			break;
		default:
			break;
		}

		if (preferred == false){
			//If network needs PSK and does not provide it, then skip and do not connect automatically.
			//Skip exclusive networks that will need the users credientials.
			if((!autoConnectable || (requiresPsk() && !pskDefined())) || isExclusive() ){       			
				autoConnectable = false;
			}
		}
		else {
			// Preferred networks always connect automatically.
			autoConnectable = true;
		}
		return autoConnectable;            
	}

	public boolean isBlackListedInPreAuth() {
		return blackListedInPreAuth;
	}
	public boolean isDirectoryInformationLoaded()
	{
		return directoryInformationLoaded;
	}
	public boolean isDirectoryNetwork() {
		// Exclusive networks never count as directory networks, even with a DIRECTORY-sourced
		// record.
		return networkRecord != null && networkRecord.getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY && !isExclusive();
	}

	public boolean isExclusive() {
		return authRecords.isExclusive();
	}

	public boolean isFalsePostiveNetwork() {
		return falsePositiveNetwork;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isIpassIdentifiedNetwork() {
		// A successful user probe wins outright. Otherwise, a list holding only user-probe records
		// rules the network out before the directory and Themis checks run.
		if (userProbSuccess)
			return true;

		if (authRecords.hasOnlyUserProbeAuthRecord())
			return false;

		return isDirectoryNetwork() || isThemisTruePositiveNetwork();
	} 

	public boolean isMovingNetwork() {
		return movingNetwork;
	}

	public boolean isPreferred() {		
		return preferred;
	}

	public boolean isRoamingAlertShown() {
		return roamingAlertShown;
	}

	public boolean isSecured()
	{
		// Checks the raw capabilities string, not the security field, so an EAP network counts
		// only when its capabilities also mention WPA.
		return (capabilities.contains("WPA") || capabilities.contains("WEP"));
	}

	/** Return true if the SSID matches the SSID in the configuration */
	public boolean isSsidSame(WifiConfiguration config)
	{
		if (config == null || config.SSID == null)
		{
			ConnectionLogger.e(TAG, "config/ssid is null");
			return false;
		}

		// The SSID in the configuration is held in double quotes, so the comparison adds them;
		// ssid Cafe matches a configuration SSID of "Cafe".
		return config.SSID.equals("\"" + ssid + "\"");
	}

	public boolean isSsidSame(WifiNetwork network)
	{
		if (network == null || network.ssid == null) 
		{
			ConnectionLogger.e(TAG, "config/ssid is null");
			return false;
		}

		return network.ssid.equals(ssid);
	}

	public boolean isSsidSame(String ssid)
	{
		if (StringUtils.isNullOrEmpty(ssid))
		{
			ConnectionLogger.e(TAG, "ssid is null/empty");
			return false;
		}

		return ssid.equals(this.ssid);		
	}

	public boolean isThemisDefinedNetwork() {
		return canUseThemisResponse() && !hasEmptyThemisNetworksResponse() && !isExclusive();
	}

	public boolean isThemisFalsePositiveNetwork() {
		return themisFalsePositive;
	}

	public boolean isThemisStatusKnown() {
		// Only ranking status 2 or 50 counts as known; the initial -1 does not.
		return (themisRankingStatus == 2 || themisRankingStatus == 50);
	}

	public boolean isThemisTruePositiveNetwork() {
		return networkRecord != null && networkRecord.getSource() == WifiNetworkRecord.NetworkSource.THEMIS && !isExclusive();
	}

	public boolean isUserProbeEnabled() {
		return userProbeEnabled;
	}

	public void loadDirectoryRecord(Context context)
	{
		// Auth records are rebuilt and marked exclusive before reorganizeAuthRecords runs, so the
		// Themis reordering keeps the exclusive flag. When reorganization is skipped,
		// loadNetworkRecord picks the first directory record instead. directoryInformationLoaded
		// is set even when no records were found.
		networkRecords = NetworkListStore.getInstance(context).getNetworkRecord(ssid, security);
		preferred = PreferredNetworksManager.getInstance(context).isNetworkPreferred(ssid);
		authRecords = AuthRecordBuilder.getInstance().buildAuthRecords(context, networkRecords);

		boolean exclusive = BlacklistStore.getInstance(context).isManualLoginNetwork(ssid, bssid);

		if (exclusive)
		{
			ConnectionLogger.d(TAG, "N/W is set exclusive from profile ", ssid);
			authRecords.setExclusive(exclusive);
		}

		if(!reorganizeAuthRecords(context)) {
			loadNetworkRecord();
		}

		directoryInformationLoaded = true;
	}

	/** Return true if the SSID and security match the configuration */
	public boolean matchesWifiConfiguration(WifiConfiguration config)
	{
		// For each of the six handled security values, a configuration filled by configureSecurity
		// maps back to the same string through getWifiConfigurationSecurity, so this network
		// matches its own configuration.
		String configSecurity = getWifiConfigurationSecurity(config);
		return isSsidSame(config) && configSecurity.equals(this.security);
	}

	public boolean pskDefined()
	{
		return ((wifiKey != null) && (wifiKey.length() > 0));            
	}

	public boolean removeConfig()
	{
		// True for non-exclusive networks whose current record came from the directory or from
		// Themis.
		return isDirectoryNetwork() || isThemisTruePositiveNetwork();
	}

	public boolean requiresPsk() 
	{
		// Substring test, so WPA2 already matches on WPA; EAP and 8021X do not count as needing a
		// key.
		return (security != null) && (security.contains("WPA") || security.contains("WPA2") || security.contains("WEP"));
	}

	public boolean requiresUsernamePassword()
	{
		// Other and Unknown need credentials only when the record's EAP protocol is supported;
		// FHIS and DS need none, and every other method needs them.
		switch (this.accessType)
		{
		case Other:
		case Unknown:
			return (networkRecord != null) && networkRecord.isSupportedEapProtocol();
		case FHIS:			
		case DS:
			return false;			
		default:
			return true;
		}
	}

	// Reset the auth record iteration.
	public void resetAuthRecordIteration(){
		// Resetting to -1 makes the next getNextEnabledAuthRecord scan from index 0. The first
		// record is made current again, and the list is asked to enable its records again after
		// skipCurrentNwRecord or offloading disabled some.
		authRecordIndex = -1;
		loadNetworkRecord();
		authRecords.enableAllRecords();
		ConnectionLogger.i(TAG, this.ssid+": AuthRecords Iteration has been reset...");
	}

	public void setAccessType(AuthMethod accessType)
	{
		this.accessType = accessType;
	}

	public void setBlackListedInPreAuth(boolean isBlackListedInPreAuth) {
		this.blackListedInPreAuth = isBlackListedInPreAuth;
	}

	public void setBssid(String bssid) {
		// Once bssid is the literal any, later calls leave both BSSID fields unchanged.
		if (!this.bssid.equals("any"))
		{
			this.bssid = StringUtils.null2Empty(bssid);
			this.bssidStripped = stripBssid(this.bssid);
		}
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public void setCaptchaURL(String captchaURL) {
		this.captchaURL = captchaURL;
	}

	public void setCmPolicy(CMPolicyParser.NetworkPolicy cmPolicy) {
		this.cmPolicy = cmPolicy;
	}

	public void setConfigured(boolean configured) {
		if (this.configured != configured)
		{
			this.configured = configured;
		}
	}

	public void setEapInnerIdenity(String eapInnerIdentity) {
		this.eapInnerIdentity = eapInnerIdentity;
	}

	public void setEapOuterIdenity(String eapOuterIdentity) {
		this.eapOuterIdentity = eapOuterIdentity;
	}

	public void setExclusive(boolean exclusive) {
		authRecords.setExclusive(exclusive);
	}

	public void setFalsePostiveNetwork(boolean falsePostiveNetwork) {
		this.falsePositiveNetwork = falsePostiveNetwork;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}

	public void setManagedQoEFlag(boolean managedQoEFlag) {
		this.managedQoEFlag = managedQoEFlag;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public void setNetworkRecord(WifiNetworkRecord newRecord)
	{
		if (newRecord != null)
		{
			this.networkRecord = newRecord;			
			updateAccessTypes();			
		}
	}

	public void setNoConnectReason(int noConnectReason) {
		this.noConnectReason = noConnectReason;
	}

	public void setOffloadingState(Context context, boolean isOffloading)
	{
		// Only the true case acts; passing false does not re-enable records skipped earlier.
		if (isOffloading)
		{
			authRecords.skipNonOffloadRecords(context);
		}
	}

	public void setPassword(String password)
	{
		// Uses passwordMode 0, which chooses automatically between raw hex and quoted WEP keys.
		setPassword(password, 0);
	}

	public void setPassword(String password, int passwordMode)
	{
		wifiKey = password;
		this.passwordMode = passwordMode;
	}

	public void setPreAuthAction(ProfileRecord preAuthAction) {
		this.preAuthAction = preAuthAction;
	}

	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}

	public void setRank(int rank)
	{
		this.rank = rank;
		// rankTime records when the rank was last set, in milliseconds since the epoch.
		this.rankTime = System.currentTimeMillis();
	}

	public void setRoamingAlertShown(boolean roamingAlertShown) {
		this.roamingAlertShown = roamingAlertShown;
	}

	public void setSMCCredential(LoginCredentials smcCredential) {
		this.smcCredential = smcCredential;
	}
	public void setSecurity(String security)
	{
		this.security = StringUtils.null2Empty(security);
	}

	public void setSendFalsePositiveRecord(boolean sendFalsePositiveRecord)
	{
		this.sendFalsePositiveRecord = sendFalsePositiveRecord;
	}

	public void setSignal(int signalLevel) {
		// Levels below -100 are raised to -99; -105 becomes -99, while -100 itself is kept.
		this.signalLevel = signalLevel < -100 ? -99 : signalLevel;
	}

	public void setSsid(String ssid)
	{
		this.ssid = StringUtils.null2Empty(ssid);
	}

	public void setTCMsg(String tcMsg) {
		this.tcMsg = tcMsg;
	}

	public void setThemisMinSignalLevel(int themisMinSignalLevel) {
		this.themisMinSignalLevel = themisMinSignalLevel;
	}

	public synchronized void setThemisNetworksResponse(Context context, ThemisApResponse themisApResponse)
	{
		// When the response cannot be used, the earlier networks and records stay, but
		// canUseThemis becomes false, so reorganizeAuthRecords and isThemisDefinedNetwork ignore
		// them.
		canUseThemis = themisApResponse.canUse();
		if (canUseThemis)
		{
			themisNetworks.clear();
			themisNetworks.addAll(themisApResponse.getThemisNetworksResponse());
			// The reorganisation runs after the source, profile restriction and mobility fields
			// are updated, so it uses the values from this response.
			themisDataSource = themisApResponse.getSource();
			profileRestricted = themisApResponse.getProfileRestricted();
			movingNetwork = themisApResponse.isMobile();
			themisQoE = themisApResponse.qoeMetrics;
			reorganizeAuthRecords(context);
		}
	}

	public void setThemisRankingStatus(int themisRankingStatus)
	{
		this.themisRankingStatus = themisRankingStatus;
	}

	public void setUISignalLevel(int uISignalLevel) {
		uiSignalLevel = uISignalLevel;
	}

	public void setUserProbSuccess(boolean userProbSuccess) {
		this.userProbSuccess = userProbSuccess;
	}

	public void setUserProbeEnabled(boolean userProbeEnabled) {
		this.userProbeEnabled = userProbeEnabled;
	}


	public void skipCurrentNwRecord()
	{  
		// Disables later auth records that share the current record's WifiNetworkRecord object,
		// compared by reference, so iteration moves past every method tied to that network record.
		// The scan starts just after authRecordIndex; with the initial -1 it starts at 0, which
		// includes record 0, the record reported as current.
		if (getCurrentAuthRecord() != null) { 

			WifiNetworkRecord currentRecord = getCurrentAuthRecord().getNwRecord();
			for(int index = authRecordIndex + 1; index < authRecords.size(); index++)	
			{
				AuthRecord authrecord = authRecords.get(index);
				if (authrecord == null)
				{
					continue;
				}

				if(authrecord.getNwRecord() == currentRecord){
					authrecord.setEnabled(false);
				} 	 
			}
		}
	}

	public boolean ssidDefined()
	{
		return (ssid != null && ssid.length() > 0);
	}

	public String stripBssid(String bssid)
	{
		// Example: 00:11:22:33:44:55 becomes 001122334455; null gives an empty string.
		String strippedBssid = "";

		if (bssid == null)
		{
			return strippedBssid;
		}

		for (int countI = 0; countI < bssid.length(); ++countI)
		{
			if (bssid.charAt(countI) != ':')
			{
				strippedBssid += bssid.charAt(countI);
			}
		}

		return strippedBssid;
	}

	public void updateFromScanResult(ScanResult scanResult) 
	{
		// The setters run before the placeholder is created so that it uses the new SSID and
		// security. A networkId of -1 becomes -2 and any other id is kept; setBssid has no effect
		// while the current BSSID is any.
		setSsid(scanResult.SSID);

		if (networkId == -1)
		{
			setNetworkId(-2);
		}

		setBssid(scanResult.BSSID);
		setSignal(scanResult.level);
		setFrequency(scanResult.frequency);
		setSecurity(getScanResultSecurity(scanResult));

		setCapabilities(scanResult.capabilities);
		networkRecord = createPlaceholderRecord();
	}    

	public boolean supportsAuthentication()
	{
		// Requires a concrete access type; Other, Unknown and exclusive networks are excluded.
		return (accessType != AuthMethod.Other)
		&& (accessType != AuthMethod.Unknown)
		&& !isExclusive();
	}

	public boolean supportsEap()
	{
		return capabilities.contains("EAP");
	}


	public static String stripSsidQuotes(String ssid) 
	{
		// Quotes are removed only when the string is longer than two characters and starts and
		// ends with a quote. A quoted Cafe becomes Cafe, a bare pair of quotes is returned
		// unchanged, and null gives empty.
		if (StringUtils.isNullOrEmpty(ssid))
		{
			return "";
		}

		String stripped = (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') ? ssid.substring(1, ssid.length() - 1) : ssid;

		return stripped;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		builder.append(ssid);
		builder.append("(");
		builder.append(bssid);
		builder.append("):");
		builder.append(" lvl=");
		builder.append(signalLevel);
		builder.append(" freq=");
		builder.append(frequency);
		builder.append(" cap=");
		builder.append(capabilities);

		// The confidence is appended only for networks that isAssessSupported accepts.
		if (isAssessSupported())
		{
			builder.append(" ocn=");
			builder.append(getThemisDerivedConfidence());
		}

		return builder.toString();
	}

	public void updateWifiConfiguration(Context context, WifiConfiguration config, Credentials credentials)
	{
		config.priority = priority;
		config.hiddenSSID = hidden;
		// The SSID is wrapped in quotes for the configuration. configureSecurity then fills the
		// bit sets, the key, and the EAP settings, the last only when credentials are given.
		config.SSID = convertToQuotedString(ssid);
		config.networkId = networkId;

		configureSecurity(context, config,credentials);            
	}

	public void updateWifiKey(Context context, WifiConfiguration wifiConfiguration)
	{
		// Passes no credentials, so EAP networks get no enterprise settings written; only the bit
		// sets and the WEP or PSK key are refreshed.
		configureSecurity(context, wifiConfiguration, null);            
	}

	private boolean checkAuthSupported()
	{
		// Callers must make sure networkRecord is non-null; getDirID checks it first.
		if (!supportsAuthentication() && !networkRecord.isPersonal()) {
			ConnectionLogger.i(TAG, "not a supported auth network");
			return false;
		}
		return true;
	}

	public static String getScanResultSecurity(ScanResult scanResult) 
	{
		// Modes are tried from the end of the array, so EAP wins over 8021X, WPA2 over WPA and WPA
		// over WEP. For example, [WPA-PSK-CCMP][WPA2-PSK-CCMP] returns WPA2, [WPA2-EAP-CCMP]
		// returns EAP, and [ESS] alone returns Open.
		String cap = scanResult.capabilities;
		final String[] securityModes = { "WEP", "WPA", "WPA2", "8021X", "EAP" };

		for (int i = securityModes.length-1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				return securityModes[i];
			}
		}

		return "Open";
	}

	/** Resolves security mode from configuration
	 *
	 * @return One of WEP, WPA, WPA2, 8021X, EAP, Open
	 */
	public static String getWifiConfigurationSecurity(WifiConfiguration config) 
	{
		// Key management NONE yields WEP only when a WEP group cipher is set and CCMP is not;
		// otherwise it falls through to the Open result below. WPA_EAP is checked before
		// IEEE8021X, and then the RSN and WPA protocol bits decide between WPA2 and WPA.
		if (config.allowedKeyManagement.get(KeyMgmt.NONE))
		{
			if (!config.allowedGroupCiphers.get(GroupCipher.CCMP)
					&& (config.allowedGroupCiphers.get(GroupCipher.WEP40) || config.allowedGroupCiphers.get(GroupCipher.WEP104)))
			{
				return "WEP";
			}
		}
		else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP))
		{
			return "EAP";
		}
		else if (config.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
		{
			return "8021X";
		}
		else if (config.allowedProtocols.get(Protocol.RSN))
		{
			return "WPA2";
		}
		else if (config.allowedProtocols.get(Protocol.WPA))
		{
			return "WPA";
		}

		// Reached after NONE without WEP ciphers, or when no check above matched; only the second
		// case is logged.
		if (config.allowedKeyManagement.get(KeyMgmt.NONE))
		{
			return "Open";
		}
		else
		{
			ConnectionLogger.w(TAG, "Unknown security type from WifiConfiguration, falling back on open.");
			return "Open";
		}
	}

	/** Converts numeric security codes to their Android equivalents */
	public static String ipass2AndroidWifiEncryption(String ipass)
	{
		// Each single code listed maps back to its mode; any other string yields Open.
		if (ipass.equals("1"))
		{
			return "Open";
		}

		if (ipass.equals("2"))
		{
			return "WEP";
		}

		if (ipass.equals("16"))
		{
			return "WPA";
		}

		if (ipass.equals("512"))
		{
			return "WPA2";
		}

		if (ipass.equals("4") || ipass.equals("8"))
		{
			return "8021X";
		}

		if (ipass.equals("64") || ipass.equals("128") || ipass.equals("1024") || ipass.equals("2048"))
		{
			return "EAP";
		}

		return "Open";
	}

	/**
	 * Builds a WifiEnterpriseConfig from the record's EAP settings and the identities given
	 * through setEapInnerIdenity and setEapOuterIdenity. It returns without touching config when
	 * there is no record, no EAP config or no credentials.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void configureEapNewApi(Context context, WifiConfiguration config, Credentials credentials)
	{
		if (networkRecord == null)
		{
			ConnectionLogger.e(TAG, "no record exists");
			return;
		}

		WifiNetworkRecord.EapConfig eap = networkRecord.getEapConfig();

		if (eap == null || credentials == null)
		{
			return;
		}
		WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
		enterpriseConfig.setIdentity(eapInnerIdentity);
		enterpriseConfig.setAnonymousIdentity(eapOuterIdentity);
		enterpriseConfig.setPassword(credentials.getPassword());

		String protocol = eap.getProtocol();
		// The protocol is split on '-': PEAP-MSCHAPV2 gives method PEAP and phase 2 MSCHAPV2,
		// while TLS gives no phase 2. An unrecognized method leaves the EAP method unset.
		String eapmethod = firstSegment(protocol);
		String phase2 = secondSegment(protocol);
		if (eapmethod.equalsIgnoreCase("PEAP")) {
			enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
		}else if (eapmethod.equalsIgnoreCase("TTLS")) {
			enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
		}else if (eapmethod.equalsIgnoreCase("TLS")) {
			enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
		}
		// The protocol may have no phase 2 part.
		if ("MSCHAPV2".equalsIgnoreCase(phase2)) {
			enterpriseConfig.setPhase2Method(Phase2.MSCHAPV2);
		}

		if ("MSCHAP".equalsIgnoreCase(phase2)) {
			enterpriseConfig.setPhase2Method(Phase2.MSCHAP);
		}
		if ("PAP".equalsIgnoreCase(phase2)) {
			enterpriseConfig.setPhase2Method(Phase2.PAP);
		}


		// Only the first server name is used as the subject match, and only when server
		// certificate validation is requested.
		if (eap.getIsValidateServerCertificate())
		{
			String[] names = eap.getServerNameList();
			if (names != null && names.length > 0)
			{
				enterpriseConfig.setSubjectMatch(names[0]);
			}
		}

		// Load Certificate
		try {
			CertificateWrapper cw;
			String tempCaFile = eap.getCaFileName();
			// With no CA file, no CA certificate is set; a lookup that returns null also just
			// skips it.
			if (!StringUtils.isNullOrEmpty(tempCaFile)) {
				CertKey ck = new CertKey(tempCaFile);
				cw = new CertificateManager(context).getValidCert(ck);
				if (cw != null) {
					X509Certificate cert = cw.getX509Certificate();
					if (cert != null) {
						enterpriseConfig.setCaCertificate(cert);
					}
				}
			}
		} catch (Exception e) {
			// A certificate failure is logged and stops the setup; the enterprise config is not
			// applied without its CA certificate.
			if (e != null)
				ConnectionLogger.e(TAG, "Exception:", e.getMessage());
			return;
		}


		// Assigned last, so an early return above leaves the configuration's enterprise settings
		// as they were.
		config.enterpriseConfig = enterpriseConfig;           
	}

	private void configureEapLegacy(Context context, WifiConfiguration config, Credentials credentials)
	{            
		// Writes the EAP method, phase 2, identities, CA certificate name and password by field
		// name through EnterpriseFieldReflector. It returns early when there is no record, no EAP
		// config or no credentials.
		if (networkRecord == null)
		{
			ConnectionLogger.e(TAG, "no record exists");
			return;
		}

		// Reflect fields

		EnterpriseFieldReflector reflector = EnterpriseFieldReflector.getInstance();
		WifiNetworkRecord.EapConfig eap = networkRecord.getEapConfig();

		if (eap == null || credentials == null)
		{
			return;
		}

		credentials.getUsername();
		credentials.getDomain();
		credentials.getCustomerPrefix();
		networkRecord.getPrefix();

		reflector.setEnterpriseField("eap", firstSegment(eap.getProtocol()), config);
		// Phase 2 is written with an auth= prefix; PEAP-MSCHAPV2 gives auth=MSCHAPV2.
		reflector.setEnterpriseField("phase2", "auth=" + secondSegment(eap.getProtocol()), config);
		reflector.setEnterpriseField("anonymous_identity", eapOuterIdentity, config);
		reflector.setEnterpriseField("identity", eapInnerIdentity, config);

		String tempCaFile = eap.getCaFileName();
		if (!StringUtils.isNullOrEmpty(tempCaFile)){
			CertKey ck = new CertKey(tempCaFile);
			// The legacy field takes the certificate's name from CertificateManager rather than an
			// X509Certificate object.
			String certFileName = new CertificateManager(context).getValidCertUname(ck);
			reflector.setEnterpriseField("ca_cert", certFileName, config);
		}

		reflector.setEnterpriseField("password", credentials.getPassword(), config);
	}

	private static boolean isWepKey(String key)
	{
		// Hex keys of 10, 26 or 58 characters qualify; any other length or a non-hex character
		// returns false.
		int length = key.length();

		return ((length == 10) || (length == 26) || (length == 58)) && isHexString(key);
	}

	public static String convertToQuotedString(String string)
	{
		// Empty or null input gives an empty string. An already quoted string is returned
		// unchanged, so calling this twice does not double the quotes; Cafe becomes Cafe wrapped
		// in double quotes.
		if (TextUtils.isEmpty(string))
		{
			return "";
		}

		final int lastPos = string.length() - 1;
		if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"'))
		{
			return string;
		}

		return "\"" + string + "\"";
	}

	private String secondSegment(String str)
	{
		// Returns the part after '-' only when there are exactly two parts; TLS or A-B-C give
		// null.
		String[] toks = str.split("-");
		return toks.length == 2 ? toks[1] : null;
	}

	private int nextEnabledRecordIndex()
	{
		// Scans forward from authRecordIndex + 1, skipping null and disabled entries, and returns
		// -1 when none remain. With index -1 and records [disabled, enabled], it returns 1.
		int enabledIdx = authRecordIndex;
		while (true)
		{
			++enabledIdx;

			if (enabledIdx >= authRecords.size()) {
				return -1;
			}
			if (authRecords.get(enabledIdx) != null && authRecords.get(enabledIdx).isEnabled()) {
				return enabledIdx;
			}
		}
	}

	private static boolean isHexString(String string)
	{
		// Accepts digits and upper- or lower-case A to F. An empty string passes, and both callers
		// check the length first.
		for (int i = string.length() - 1; i >= 0; --i)
		{
			char c = string.charAt(i);

			if (!(c >= '0' && c <= '9')
					&& !(c >= 'A' && c <= 'F')
					&& !(c >= 'a' && c <= 'f'))
			{
				return false;
			}
		}

		return true;
	}

	private WifiNetworkRecord createPlaceholderRecord()
	{
		// Record with UNKNOWN source built from the current SSID and security, so those must be
		// set first. While it is current, isDirectoryNetwork and isThemisTruePositiveNetwork are
		// false.
		return new WifiNetworkRecord(ssid, "", "", "", "", 
				android2ipassWifiEncryption(security), "",
				WifiNetworkRecord.NetworkSource.UNKNOWN, 1000, "", "");
	}

	private void updateAccessTypes()
	{
		// Requires a non-null networkRecord. The record's primary method sets accessType and its
		// alternative method sets accessTypeOverride.
		this.setAccessType(NetworkUtil.getAccessType(networkRecord.getAuthMethod()));
		this.setAccessTypeOverride(NetworkUtil.getAccessType(networkRecord.getAltAuthMethod()));
	}

}
