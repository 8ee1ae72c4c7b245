/*
 * Maps integer type codes to fresh builder instances for each record class.
 * NetworkRecord.fromJson, ScanListRecord.fromJson, ScanRecord.fromJson and SessionRecord.fromJson
 * pass a code and cast the returned Record2.Builder to their concrete builder type. Each code and
 * its case must therefore name the matching builder, or those casts fail. An unknown code is
 * logged and yields null.
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;

public class RecordFactory 
{

	/**
	 * The codes run from 0 to 34 with no gaps. createBuilder switches on these values, so
	 * renumbering one changes which builder every caller using it receives.
	 */
	public static final int DEVICE = 0;
	public static final int GEO = 1;
	public static final int ACTIVE = 2;
	public static final int AMI_ON = 3;
	public static final int AMI_ON_ATTEMPTS = 4;
	public static final int ASSOCIATION = 5;
	public static final int IP_STACK = 6;
	public static final int NETWORK = 7;
	public static final int PAGE_SOURCE = 8;
	public static final int AUTHENTICATION = 9;
	public static final int AUTH_ATTEMPT = 10;
	public static final int ACTIVE_START = 11;
	public static final int SCAN = 12;
	public static final int SCAN_LIST = 13;
	public static final int INACTIVE = 14;
	public static final int GSM_IDENTITY = 15;
	public static final int GSM_SIGNAL = 16;
	public static final int CDMA_IDENTITY = 17;
	public static final int CDMA_SIGNAL = 18;
	public static final int LTE_IDENTITY = 19;
	public static final int LTE_SIGNAL = 20;
	public static final int WCDMA_IDENTITY = 21;
	public static final int SIGNAL = 22;
	public static final int GSM = 23;
	public static final int LTE = 24;
	public static final int WCDMA = 25;
	public static final int CDMA = 26;
	public static final int MOBILE = 27;
	public static final int KRONOS = 28;
	public static final int SPEED = 29;
	public static final int SESSION = 30;
	public static final int USAGE = 31;
	public static final int CELL_USAGE = 32;
	public static final int WIFI_USAGE = 33;
	public static final int VPN = 34;
	
	/**
	 * Builds a new builder on each call, so no builder state is shared between records. For
	 * example, 7 (NETWORK) returns a NetworkRecord.Builder. An undefined value such as 35 or -1
	 * logs an error and returns null, and any caller that then calls a method on the result gets a
	 * NullPointerException.
	 */
	public static Record2.Builder createBuilder(int type)
	{
		
		switch(type)
		{
			case DEVICE:
			return new DeviceRecord.DeviceRecordBuilder();
			case GEO:
			return new GeoRecord.Builder();
			case ACTIVE:
			return new ActiveRecord.ActiveRecordBuilder();
			case AMI_ON:
			return new AmIOnRecord.AmIOnRecordBuilder();
			case AMI_ON_ATTEMPTS:
			return new AmIOnAttemptsRecord.AmIOnAttemptsRecordBuilder();
			case ASSOCIATION:
			return new AssociationRecord.AssociationRecordBuilder();
			case IP_STACK:
			return new IpStackRecord.Builder();
			case NETWORK:
			return new NetworkRecord.Builder();
			case PAGE_SOURCE:
			return new PageSourceRecord.Builder();
			case AUTHENTICATION:
			return new AuthRecord.AuthRecordBuilder();
			case AUTH_ATTEMPT:
			return new AuthAttemptRecord.AuthAttemptRecordBuilder();
			case ACTIVE_START:
			return new ActiveStartRecord.ActiveStartRecordBuilder();
			case SCAN:
			return new ScanRecord.Builder();
			case INACTIVE:
			return new InActiveRecord.Builder();
			case GSM_IDENTITY:
			return new GsmIdentityRecord.Builder();
			case GSM_SIGNAL:
			return new GsmSignalRecord.Builder();
			case CDMA_IDENTITY:
			return new CdmaIdentityRecord.CdmaIdentityRecordBuilder();
			case CDMA_SIGNAL:
			return new CdmaSignalRecord.CdmaSignalRecordBuilder();
			case LTE_IDENTITY:
			return new LteIdentityRecord.Builder();
			case LTE_SIGNAL:
			return new LteSignalRecord.Builder();
			case WCDMA_IDENTITY:
			return new WcdmaIdentityRecord.WcdmaIdentityRecordBuilder();
			case SIGNAL:
			return new SignalRecord.SignalRecordBuilder();
			case GSM:
			return new GsmRecord.Builder();
			case LTE:
			return new LteRecord.Builder();
			case WCDMA:
			return new WcdmaRecord.WcdmaRecordBuilder();
			case CDMA:
			return new CdmaRecord.CdmaRecordBuilder();
			case MOBILE:
			return new MobileRecord.Builder();
			case KRONOS:
			return new KronosResponseRecord.Builder();
			case SPEED:
			return new SpeedRecord.SpeedRecordBuilder();
			case SESSION:
			return new SessionRecord.Builder();
			case USAGE:
			return new UsageRecord.UsageRecordBuilder();
			case CELL_USAGE:
			return new CellUsageRecord.CellUsageRecordBuilder();
			case WIFI_USAGE:
			return new WifiUsageRecord.WifiUsageRecordBuilder();
			case VPN:
			return new VpnRecord.VpnRecordBuilder();
			// SCAN_LIST is 13 even though its case comes last; the order of cases has no effect on
			// which one matches.
			case SCAN_LIST:
			return new ScanListRecord.Builder();
			
			// The switch falls out of the default case to the shared null return below.
			default:
			Logger2.error("OM.RecordFactory", "Unknown record type");
		}
		return null;
	}
}
