/*
 * Static builders with no state of their own: each method gets a builder from RecordFactory by
 * constant, casts it to that record's builder type, fills it and calls build. Leaf records
 * (network, scan list, scan, IP stack, device) are built first and passed into larger ones.
 * SessionDetails feeds buildActiveStartRecord, and RecordSet gathers the finished records that
 * buildActiveRecord joins into one active record. Accumulator values are looked up by key names
 * that must match the ones the connection code writes.
 */
package com.sollevel.demeter;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.demeter.records.ActiveRecord;
import com.sollevel.demeter.records.ActiveStartRecord;
import com.sollevel.demeter.records.ActivityRecognitionRecord;
import com.sollevel.demeter.records.AmIOnAttemptsRecord;
import com.sollevel.demeter.records.AmIOnRecord;
import com.sollevel.demeter.records.AssociationRecord;
import com.sollevel.demeter.records.AuthAttemptRecord;
import com.sollevel.demeter.records.AuthRecord;
import com.sollevel.demeter.records.CellUsageRecord;
import com.sollevel.demeter.records.DeviceRecord;
import com.sollevel.demeter.records.GeoRecord;
import com.sollevel.demeter.records.IpStackRecord;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.NetworkRecord;
import com.sollevel.demeter.records.PageSourceRecord;
import com.sollevel.demeter.records.RecordFactory;
import com.sollevel.demeter.records.ScanListRecord;
import com.sollevel.demeter.records.ScanRecord;
import com.sollevel.demeter.records.SpeedRecord;
import com.sollevel.demeter.records.VpnRecord;
import com.sollevel.demeter.records.WifiUsageRecord;
import com.sollevel.device.NumberParser;
import com.sollevel.device.StringUtils;
import com.sollevel.network.NetworkService;
import com.sollevel.usage2.CellUsageCounter;
import com.sollevel.usage2.WifiUsageCounter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Demeter records from networks, accumulators, counters and the detail holders
 * DemeterManager fills while a connection progresses.
 */
public class RecordHelper
{
	/**
	 * The records of one connection attempt, gathered for its active record. The detail holders
	 * are inner classes, so each is created from the set it belongs to.
	 */
	public static class RecordSet
	{
		/**
		 * The set's fields are handed to buildActiveRecord as they are, so any left null go to its
		 * builder as null.
		 */
		public ActiveStartRecord activeStartRecord;
		public AssociationRecord associationRecord;
		public NetworkRecord networkRecord;
		public AmIOnRecord amIOnRecord;
		public AuthRecord authRecord;
		/**
		 * Becomes the active record's end timestamp; the start time is carried by
		 * activeStartRecord instead.
		 */
		public long endTime;
		/** -1 means no disconnect reason, and the active record leaves "dr" out. */
		public int disconnectReason = -1;
		public GeoRecord geoRecord;
		public List<ScanRecord> scanRecords;
		/**
		 * Neither list is copied here; buildActiveRecord passes each list object straight to its
		 * builder.
		 */
		public List<SpeedRecord> speedRecords;

		/**
		 * Each field maps to one call in buildActiveStartRecord, and startTime becomes the active
		 * start record's timestamp instead of the build time.
		 */
		public class SessionDetails
		{
			public long startTime;
			public String sessionId;
			public String connectionSource;
			/**
			 * Separate from RecordSet.networkRecord: this one goes into the active start record,
			 * the set's one into the active record.
			 */
			public NetworkRecord networkRecord;
			public ScanRecord scanRecord;
			public DeviceRecord deviceRecord;
			public String accessProcedure;
			/** 0 Themis DNS or REST, 1 Themis cache, 2 directory, -1 none. */
			public int themisSource = -1;
			/** Connect reason code from the CONNECTED event; -1 when there is none. */
			public int statusCode = -1;
		}

		/**
		 * Read by buildAssociationRecord, where status becomes the result code and ipStack is
		 * passed on as is.
		 */
		public class AssociationDetails
		{
			public long startTime;
			public long endTime;
			public String status;
			public IpStackRecord ipStack;
		}

		/**
		 * Read by buildAmIOnRecord: result and source become the record's result and connection
		 * type, apart from the per-attempt data taken from the accumulator.
		 */
		public class AmIOnDetails
		{
			public long startTime;
			public long endTime;
			public String source;
			public int result;
		}

		public class AuthDetails
		{
			/**
			 * The overall result of buildAuthRecord; each attempt's own result comes from the
			 * accumulator instead.
			 */
			public int result;
		}
	}

	/**
	 * Device and profile values for the device record.
	 */
	public static class DeviceInfo
	{
		/**
		 * Each field maps to one call in buildDeviceRecord; for example, smcVersion becomes the
		 * SDK version and simOperator the mobile carrier number.
		 */
		public String deviceId;
		public String productName;
		public String productVersion;
		public String locale;
		public String androidVersion;
		public String profileId;
		public String profileVersion;
		public String networkOperator;
		public String simOperator;
		public String manufacturer;
		public String model;
		public String smcVersion;
		public String packageName;
		public String activeProfileId;
		public String activeProfileName;
		public String activeProfileType;
	}

	/**
	 * One VPN session, from its START event to its END or failure.
	 */
	public static class VpnSessionDetails
	{
		/**
		 * Values are passed through unchanged by buildVpnRecord; duration and byte counts are
		 * doubles.
		 */
		public long startTime;
		public long endTime;
		public double duration;
		public double bytesRx;
		public double bytesTx;
		public boolean connectionSuccess;
		public String failureReason;
		public String host;
		public String provider;
		public String vpnName;
		public String vpnSource;
	}

	/**
	 * The link speed comes from the accumulator when one is given (NetworkService records it
	 * there); the other values come from the network.
	 */
	public static NetworkRecord buildNetworkRecord(WifiNetwork network, CompositeAccumulator accumulator)
	{
		// network must not be null; the BSSID, security and frequency are read from the network
		// object itself, not from its access point list.
		NetworkRecord.Builder builder = (NetworkRecord.Builder) RecordFactory.createBuilder(RecordFactory.NETWORK);
		builder.addSSID(network.getSSID())
			.addBSSID(network.bssid)
			.addSecurity(network.security)
			.addFrequency(Double.toString(network.frequency))
			.addSignalStrength(network.getSignalLevel())
			.addHidden(network.isHidden())
			.addNoConnectReason(network.getNoConnectReason())
			.addAuthType(network.getAuthMethod());
		// With no accumulator the link speed stays unset, as it does for every record of
		// buildNetworkRecordList.
		if (accumulator != null)
			builder.addLinkSpeed(accumulator.getValue("linkSpeed"));
		return builder.build();
	}

	/**
	 * The networks of the last scan, as NetworkService holds them.
	 */
	public static List<NetworkRecord> getNetworkRecordList(Context context)
	{
		// The list is fetched again on each call, so it reflects NetworkService's latest
		// collection.
		return buildNetworkRecordList(NetworkService.getInstance(context).getNetworkCollection().getAllNetworks());
	}

	/**
	 * One record per access point seen, or one for the network when it has no access points.
	 */
	public static List<NetworkRecord> buildNetworkRecordList(List<WifiNetwork> networks)
	{
		List<NetworkRecord> records = new ArrayList<NetworkRecord>();
		// A null list gives an empty list, never null.
		if (networks == null)
			return records;
		for (WifiNetwork network : networks)
		{
			// Copied first, so the loop works on a snapshot of the network's access points.
			List<WifiNetwork.AccessPoint> accessPoints = new ArrayList<WifiNetwork.AccessPoint>(network.getAccessPointList());
			if (accessPoints.isEmpty())
			{
				records.add(buildNetworkRecord(network, null));
				continue;
			}
			// Example: a network seen through three access points gives three records with the
			// same SSID, security, hidden flag and auth type, each with its own BSSID, frequency
			// and signal.
			for (WifiNetwork.AccessPoint accessPoint : accessPoints)
			{
				NetworkRecord.Builder builder = (NetworkRecord.Builder) RecordFactory.createBuilder(RecordFactory.NETWORK);
				builder.addSSID(network.getSSID())
					.addBSSID(accessPoint.getBssid())
					.addSecurity(network.security)
					.addFrequency(Double.toString(accessPoint.getFrequency()))
					.addSignalStrength(accessPoint.getSignalLevel())
					.addHidden(network.isHidden())
					.addNoConnectReason(network.getNoConnectReason())
					.addAuthType(network.getAuthMethod());
				records.add(builder.build());
			}
		}
		return records;
	}

	public static ScanListRecord buildScanListRecord(List<NetworkRecord> networks)
	{
		ScanListRecord.Builder builder = (ScanListRecord.Builder) RecordFactory.createBuilder(RecordFactory.SCAN_LIST);
		// The network list is handed on as given, so its order is the order in the record.
		return builder.addNetworkList(networks).build();
	}

	public static ScanRecord buildScanRecord(ScanListRecord scanList, GeoRecord geoRecord, MobileRecord mobileRecord,
		ActivityRecognitionRecord activityRecord)
	{
		ScanRecord.Builder builder = (ScanRecord.Builder) RecordFactory.createBuilder(RecordFactory.SCAN);
		builder.addScanListRecord(scanList)
			.addGeoRecord(geoRecord)
			.addMobileRecord(mobileRecord)
			.addActivityRecognitionRecord(activityRecord);
		// Timestamped when built, not when the scan ran.
		builder.addTimeStamp(System.currentTimeMillis());
		return builder.build();
	}

	public static ActiveStartRecord buildActiveStartRecord(RecordSet.SessionDetails session)
	{
		ActiveStartRecord.ActiveStartRecordBuilder builder =
			(ActiveStartRecord.ActiveStartRecordBuilder) RecordFactory.createBuilder(RecordFactory.ACTIVE_START);
		builder.addActiveNetworkRecord(session.networkRecord)
			.addDeviceRecord(session.deviceRecord)
			.addScanRecord(session.scanRecord)
			.addBaseSessionId(session.sessionId)
			.addConnectionSource(session.connectionSource)
			.addDecisionSource(session.themisSource)
			.addAuthType(session.accessProcedure)
			.addWiFiConnectReason(session.statusCode);
		// The session's startTime is used, not the build time as in the scan and device records.
		builder.addTimeStamp(session.startTime);
		return builder.build();
	}

	/**
	 * Addresses from the last DHCP lease in the accumulator. The device's own IP address is left
	 * out unless reportIp is set (ClientSettings.reportWiFiIP).
	 */
	public static IpStackRecord buildIpStack(CompositeAccumulator accumulator, boolean reportIp)
	{
		IpStackRecord.Builder builder = (IpStackRecord.Builder) RecordFactory.createBuilder(RecordFactory.IP_STACK);
		// A null accumulator gives a record with no addresses at all.
		if (accumulator != null)
		{
			if (reportIp)
				builder.addIPAddress(accumulator.getValue("clientIPAddress"));
			List<CompositeAccumulator> dhcpList = accumulator.getAllAccumulators("DHCPInfo");
			if (dhcpList != null && !dhcpList.isEmpty())
			{
				// Only the last DHCPInfo entry is used: with two leases recorded, the second one's
				// DNS servers and gateway are reported.
				CompositeAccumulator dhcp = dhcpList.get(dhcpList.size() - 1);
				builder.addDNS1(dhcp.getValue("DNS1"))
					.addDNS2(dhcp.getValue("DNS2"))
					.addGateway(dhcp.getValue("Gateway"));
			}
		}
		return builder.build();
	}

	public static AssociationRecord buildAssociationRecord(RecordSet.AssociationDetails association)
	{
		AssociationRecord.AssociationRecordBuilder builder =
			(AssociationRecord.AssociationRecordBuilder) RecordFactory.createBuilder(RecordFactory.ASSOCIATION);
		builder.addIPStack(association.ipStack).addResultCode(association.status);
		builder.addStartTimeStamp(association.startTime);
		builder.addEndTimeStamp(association.endTime);
		return builder.build();
	}

	/**
	 * One attempt per "AmIOnTrace" in the accumulator. With includePageSource each attempt also
	 * carries the page it received (user agent, redirect flag for a 3xx status, content).
	 */
	public static AmIOnRecord buildAmIOnRecord(RecordSet.AmIOnDetails amIOn, boolean includePageSource,
		CompositeAccumulator accumulator)
	{
		List<AmIOnAttemptsRecord> attempts = new ArrayList<AmIOnAttemptsRecord>();
		// With no accumulator or no traces the attempt list is empty, but the result, type and
		// times from amIOn are still set.
		List<CompositeAccumulator> traces = accumulator != null ? accumulator.getAllAccumulators("AmIOnTrace") : null;
		if (traces != null)
		{
			for (CompositeAccumulator trace : traces)
			{
				String statusStr = trace.getValue("StatusCode");
				// A missing or empty status reads as 0, which also gives redirect type 0 below.
				int statusCode = StringUtils.isNullOrEmpty(statusStr) ? 0 : NumberParser.getInteger(statusStr);
				AmIOnAttemptsRecord.AmIOnAttemptsRecordBuilder builder =
					(AmIOnAttemptsRecord.AmIOnAttemptsRecordBuilder) RecordFactory.createBuilder(RecordFactory.AMI_ON_ATTEMPTS);
				builder.addUrl(trace.getValue("URL")).addHttpStatusCode(statusCode);
				if (includePageSource)
				{
					PageSourceRecord.Builder page = (PageSourceRecord.Builder) RecordFactory.createBuilder(RecordFactory.PAGE_SOURCE);
					page.addUserAgent(trace.getValue("UserAgent"))
						.addRedirectType(statusCode >= 300 && statusCode < 400 ? 1 : 0)
						.addPageContent(trace.getValue("ResponseData"));
					builder.addPageSourceRecord(page.build());
				}
				builder.addStartTimeStamp(RecordUtil.getMillis(trace, "traceStartMillis"));
				builder.addEndTimeStamp(RecordUtil.getMillis(trace, "traceEndMillis"));
				attempts.add(builder.build());
			}
		}

		AmIOnRecord.AmIOnRecordBuilder builder = (AmIOnRecord.AmIOnRecordBuilder) RecordFactory.createBuilder(RecordFactory.AMI_ON);
		// amIOn must not be null; its fields are read even when there are no traces.
		builder.addAmIOnAttempts(attempts).addResult(amIOn.result).addConnectionType(amIOn.source);
		builder.addStartTimeStamp(amIOn.startTime);
		builder.addEndTimeStamp(amIOn.endTime);
		return builder.build();
	}

	/**
	 * One attempt per login under "Authentication". The record spans the first login's start to
	 * the last login's end and carries the last login's status code.
	 */
	public static AuthRecord buildAuthRecord(RecordSet.AuthDetails auth, CompositeAccumulator accumulator)
	{
		List<AuthAttemptRecord> attempts = new ArrayList<AuthAttemptRecord>();
		// The loop and the isEmpty check below use this list without a null check, so it must be a
		// list, empty when there are no logins.
		List<CompositeAccumulator> logins = RecordUtil.getAuthAttempts(accumulator);
		for (CompositeAccumulator login : logins)
		{
			String method = login.getValue("authMethod");
			AuthAttemptRecord.AuthAttemptRecordBuilder builder =
				(AuthAttemptRecord.AuthAttemptRecordBuilder) RecordFactory.createBuilder(RecordFactory.AUTH_ATTEMPT);
			// Falls back to the login accumulator's own name when authMethod is missing or empty.
			builder.addAuth(StringUtils.isNullOrEmpty(method) ? login.getName() : method)
				.addResult("1".equals(login.getValue("connectionStatus")) ? 1 : 0)
				.addSessionId(login.getValue("sessionId"))
				.addSQMStatusCode(getStatusCode(login))
				.addDSLoginSequence(login.getValue("dsLoginSequence"));
			builder.addStartTimeStamp(RecordUtil.getMillis(login, "loginStartTimeMillis"));
			// The attempt ends at the ConnectionEndTimeMillis value; both keys must match the ones
			// the login code writes.
			builder.addEndTimeStamp(RecordUtil.getMillis(login, "ConnectionEndTimeMillis"));
			attempts.add(builder.build());
		}

		AuthRecord.AuthRecordBuilder builder = (AuthRecord.AuthRecordBuilder) RecordFactory.createBuilder(RecordFactory.AUTHENTICATION);
		builder.addAuthAttemptsRecord(attempts).addResult(auth.result);
		// With no logins the record carries only the empty attempt list and auth.result, with no
		// status code or times.
		if (!logins.isEmpty())
		{
			CompositeAccumulator last = logins.get(logins.size() - 1);
			builder.addSQMStatusCode(getStatusCode(last));
			// Example: logins starting at 100 and 400 and ending at 300 and 900 give a record
			// spanning 100 to 900, with the second login's status code.
			builder.addStartTimeStamp(RecordUtil.getMillis(logins.get(0), "loginStartTimeMillis"));
			builder.addEndTimeStamp(RecordUtil.getMillis(last, "ConnectionEndTimeMillis"));
		}
		return builder.build();
	}

	/**
	 * The connection's status code as the connection states recorded it, or null.
	 */
	public static String getConnStatusCode(CompositeAccumulator accumulator)
	{
		// Returns the raw text; getStatusCode reads the same key and turns it into an int.
		return accumulator != null ? accumulator.getValue("connectionStatusCode") : null;
	}

	/**
	 * Cellular bytes since the counter's last reset, the raw system counters, and the carrier and
	 * radio technology in use.
	 */
	public static CellUsageRecord buildCellUsageRecord(Context context, TrafficCounter trafficCounter)
	{
		// trafficCounter must not be null; both byte counts and the timestamps come from its cell
		// counter.
		CellUsageCounter counter = trafficCounter.getCellCounter();
		// When the telephony service is unavailable the carrier is left null instead of failing.
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		CellUsageRecord.CellUsageRecordBuilder builder =
			(CellUsageRecord.CellUsageRecordBuilder) RecordFactory.createBuilder(RecordFactory.CELL_USAGE);
		builder.setReceivedBytes(counter.updateBytesRx())
			.setTransferredBytes(counter.updateBytesTx())
			.setRxCounter(counter.getRxCounter())
			.setTxCounter(counter.getTxCounter())
			.setCarrier(telMgr != null ? telMgr.getNetworkOperatorName() : null)
			.setRadioTech(com.sollevel.conn.cell.NetworkUtil.getDetailedNetworkClass(context));
		builder.addStartTimeStamp(counter.getStartTimeStamp());
		builder.addEndTimeStamp(counter.getEndTimeStamp());
		return builder.build();
	}

	public static WifiUsageRecord buildWifiUsageRecord(TrafficCounter trafficCounter)
	{
		WifiUsageCounter counter = trafficCounter.getWifiCounter();
		WifiUsageRecord.WifiUsageRecordBuilder builder =
			(WifiUsageRecord.WifiUsageRecordBuilder) RecordFactory.createBuilder(RecordFactory.WIFI_USAGE);
		// Unlike the cell record there is no update call, no raw counters and no timestamps; the
		// counter's current totals are used as they are.
		builder.setReceivedBytes(counter.getBytesRx()).setTransferredBytes(counter.getBytesTx());
		return builder.build();
	}

	/**
	 * Fills the given builder, so values not in DeviceInfo (for example a language set later)
	 * stay as they were.
	 */
	public static DeviceRecord buildDeviceRecord(DeviceRecord.DeviceRecordBuilder builder, DeviceInfo info)
	{
		// The OS is always the literal "Android", and null fields in info are passed to the
		// builder as null.
		builder.addOS("Android")
			.addOSVersion(info.androidVersion)
			.addInstallId(info.deviceId)
			.addProductName(info.productName)
			.addProductVersion(info.productVersion)
			.addLanguage(info.locale)
			.addProfileId(info.profileId)
			.addProfileVersion(info.profileVersion)
			.addNetworkName(info.networkOperator)
			.addMobileCarrierNumber(info.simOperator)
			.addManufacturerName(info.manufacturer)
			.addModelName(info.model)
			.addSdkVersion(info.smcVersion)
			.addApplicationId(info.packageName)
			.addPreferenceProfileId(info.activeProfileId)
			.addPreferenceProfileName(info.activeProfileName)
			.addPreferenceProfileType(info.activeProfileType);
		// Timestamped when built, so a device record built again later gets a newer time.
		builder.addTimeStamp(System.currentTimeMillis());
		return builder.build();
	}

	public static ActiveRecord buildActiveRecord(RecordSet records)
	{
		// A null set gives null, not an empty record, so callers must check the result.
		if (records == null)
			return null;
		ActiveRecord.ActiveRecordBuilder builder = (ActiveRecord.ActiveRecordBuilder) RecordFactory.createBuilder(RecordFactory.ACTIVE);
		builder.addActiveStartRecord(records.activeStartRecord)
			.addAssociationRecord(records.associationRecord)
			.addNetworkRecord(records.networkRecord)
			.addAmIOnRecord(records.amIOnRecord)
			.addAuthRecord(records.authRecord)
			.addScanRecords(records.scanRecords)
			.addGeoPointRecord(records.geoRecord)
			.addSpeedTestRecord(records.speedRecords)
			.addWiFiDisconnectReason(records.disconnectReason);
		// Only an end timestamp is set here; the start time is in the active start record.
		builder.addEndTimeStamp(records.endTime);
		return builder.build();
	}

	public static VpnRecord buildVpnRecord(VpnSessionDetails vpn)
	{
		VpnRecord.VpnRecordBuilder builder = (VpnRecord.VpnRecordBuilder) RecordFactory.createBuilder(RecordFactory.VPN);
		builder.setTunnelName(vpn.vpnName)
			.setHostName(vpn.host)
			.setConnectionSource(vpn.vpnSource)
			.setProvider(vpn.provider)
			.setFailureReason(StringUtils.null2Empty(vpn.failureReason))
			.setDuration(vpn.duration)
			.setBytesRx(vpn.bytesRx)
			.setBytesTx(vpn.bytesTx)
			.setConnectionSuccess(vpn.connectionSuccess);
		builder.addStartTimeStamp(vpn.startTime);
		builder.addEndTimeStamp(vpn.endTime);
		return builder.build();
	}

	private static int getStatusCode(CompositeAccumulator accumulator)
	{
		String code = accumulator.getValue("connectionStatusCode");
		// accumulator must not be null here; a missing or empty code gives 0.
		return StringUtils.isNullOrEmpty(code) ? 0 : NumberParser.getInteger(code);
	}
}
