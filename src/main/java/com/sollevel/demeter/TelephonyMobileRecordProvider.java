/*
 * Builds one MobileRecord snapshot from TelephonyManager: the roaming flag, the carrier number and
 * the radio technology, then one typed record for each visible GSM, LTE, WCDMA and CDMA cell. Each
 * per-cell builder gets an identity builder and a signal builder from RecordFactory and casts each
 * to the type it expects. It then adds the cell's registration flag and the scan time that all
 * cells share. Exceptions during reading are caught, so a partly filled record is still returned.
 */
package com.sollevel.demeter;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.sollevel.conn.cell.NetworkUtil;
import com.sollevel.demeter.records.CdmaIdentityRecord;
import com.sollevel.demeter.records.CdmaRecord;
import com.sollevel.demeter.records.CdmaSignalRecord;
import com.sollevel.demeter.records.GsmIdentityRecord;
import com.sollevel.demeter.records.GsmRecord;
import com.sollevel.demeter.records.GsmSignalRecord;
import com.sollevel.demeter.records.LteIdentityRecord;
import com.sollevel.demeter.records.LteRecord;
import com.sollevel.demeter.records.LteSignalRecord;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.RecordFactory;
import com.sollevel.demeter.records.SignalRecord;
import com.sollevel.demeter.records.WcdmaIdentityRecord;
import com.sollevel.demeter.records.WcdmaRecord;
import com.sollevel.device.Logger2;
import com.sollevel.device.NumberParser;
import com.sollevel.permissions.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads roaming state, carrier, radio technology and every visible cell from TelephonyManager.
 * Cell values the platform reports as unavailable (Integer.MAX_VALUE) are left out of the JSON by
 * the identity records.
 */
@TargetApi(18)
public class TelephonyMobileRecordProvider extends MobileRecordProvider
{
	private static final String LOG_TAG = "OM.TelephonyMobileRecordProvider";
	/**
	 * Used for the telephony service, the radio-technology lookup and the location-permission
	 * check.
	 */
	private final Context context;

	public TelephonyMobileRecordProvider(Context context)
	{
		this.context = context;
	}

	@Override
	public MobileRecord getMobileRecord()
	{
		// A missing telephony service gives null instead of an empty record, so callers must
		// handle null.
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr == null)
			return null;

		// This cast is outside the try, so a builder of another type from RecordFactory would
		// throw ClassCastException to the caller.
		MobileRecord.Builder builder = (MobileRecord.Builder) RecordFactory.createBuilder(RecordFactory.MOBILE);
		// The lists are created before the try, so cells already added survive an exception and
		// still reach the record.
		List<GsmRecord> gsmRecords = new ArrayList<GsmRecord>();
		List<LteRecord> lteRecords = new ArrayList<LteRecord>();
		List<WcdmaRecord> wcdmaRecords = new ArrayList<WcdmaRecord>();
		List<CdmaRecord> cdmaRecords = new ArrayList<CdmaRecord>();

		try
		{
			// The roaming flag is sent as 1 or 0, and the operator string (MCC followed by MNC
			// digits) is parsed to an integer by NumberParser; if a later call throws, the values
			// already set on the builder stay.
			builder.addRoamingValue(telMgr.isNetworkRoaming() ? 1 : 0)
				.addMobileCarrierNumber(NumberParser.getInteger(telMgr.getNetworkOperator()))
				.addRadioTechnology(NetworkUtil.getDetailedNetworkClass(context));

			// Cell details need the location permission, as in CellularNetworkReader.
			List<CellInfo> cells = PermissionChecker.getInstance(context).hasLocationPermission() ? telMgr.getAllCellInfo() : null;
			// Without the permission, or when the platform returns no list, no cell records are
			// added and the four lists stay empty.
			if (cells != null)
			{
				// The time is taken once, so every cell from one scan gets the same timestamp.
				long now = System.currentTimeMillis();
				for (CellInfo cellInfo : cells)
				{
					// CellInfo subclasses not matched below are skipped without a record.
					if (cellInfo instanceof CellInfoGsm)
						gsmRecords.add(buildGsmRecord((CellInfoGsm) cellInfo, now));
					else if (cellInfo instanceof CellInfoLte)
						lteRecords.add(buildLteRecord((CellInfoLte) cellInfo, now));
					else if (cellInfo instanceof CellInfoWcdma)
						wcdmaRecords.add(buildWcdmaRecord((CellInfoWcdma) cellInfo, now));
					else if (cellInfo instanceof CellInfoCdma)
						cdmaRecords.add(buildCdmaRecord((CellInfoCdma) cellInfo, now));
				}
			}
		}
		catch (Exception e)
		{
			// the cells read so far are kept
			Logger2.error(LOG_TAG, "Exception:", e.getMessage());
		}

		// All four lists are always added, even when they are empty.
		return builder.addGsmRecords(gsmRecords)
			.addLteRecords(lteRecords)
			.addWcdmaRecords(wcdmaRecords)
			.addCdmaRecords(cdmaRecords)
			.build();
	}

	/**
	 * The GSM identity is cid, lac, mcc and mnc, and the signal is dBm, the platform's 0-4 level
	 * and ASU.
	 */
	private GsmRecord buildGsmRecord(CellInfoGsm cellInfo, long timeStamp)
	{
		CellIdentityGsm identity = cellInfo.getCellIdentity();
		CellSignalStrengthGsm signal = cellInfo.getCellSignalStrength();
		GsmRecord.Builder builder = (GsmRecord.Builder) RecordFactory.createBuilder(RecordFactory.GSM);
		builder.addIdentityRecord(((GsmIdentityRecord.Builder) RecordFactory.createBuilder(RecordFactory.GSM_IDENTITY))
				.addCellId(identity.getCid())
				.addAreaCode(identity.getLac())
				.addCountryCode(identity.getMcc())
				.addNetworkCode(identity.getMnc())
				.build())
			.addSignalRecord(((GsmSignalRecord.Builder) RecordFactory.createBuilder(RecordFactory.GSM_SIGNAL))
				.addSignalStrength(signal.getDbm())
				.addSignalLevel(signal.getLevel())
				.addAsuSignalLevel(signal.getAsuLevel())
				.build());
		builder.addRegValue(cellInfo.isRegistered());
		builder.addTimeStamp(timeStamp);
		return builder.build();
	}

	/**
	 * LTE uses getCi as its cell id and also sends the PCI and TAC, which the GSM record lacks.
	 */
	private LteRecord buildLteRecord(CellInfoLte cellInfo, long timeStamp)
	{
		CellIdentityLte identity = cellInfo.getCellIdentity();
		CellSignalStrengthLte signal = cellInfo.getCellSignalStrength();
		LteRecord.Builder builder = (LteRecord.Builder) RecordFactory.createBuilder(RecordFactory.LTE);
		// LTE has no location area code; the tracking area code is given instead
		builder.addIdentityRecord(((LteIdentityRecord.Builder) RecordFactory.createBuilder(RecordFactory.LTE_IDENTITY))
				.addCellId(identity.getCi())
				.addAreaCode(Integer.MAX_VALUE)
				.addCountryCode(identity.getMcc())
				.addNetworkCode(identity.getMnc())
				.addPhysicalCellId(identity.getPci())
				.addTrackingAreaCode(identity.getTac())
				.build())
			.addSignalRecord(((LteSignalRecord.Builder) RecordFactory.createBuilder(RecordFactory.LTE_SIGNAL))
				.addSignalStrength(signal.getDbm())
				.addSignalLevel(signal.getLevel())
				.addAsuSignalLevel(signal.getAsuLevel())
				.build());
		// isRegistered is true for a serving cell and false for a neighbouring cell the device
		// only observes.
		builder.addRegValue(cellInfo.isRegistered());
		builder.addTimeStamp(timeStamp);
		return builder.build();
	}

	/**
	 * The WCDMA identity also sends the primary scrambling code from getPsc. Its signal uses the
	 * generic SIGNAL builder, while every other cell type uses its own signal builder.
	 */
	private WcdmaRecord buildWcdmaRecord(CellInfoWcdma cellInfo, long timeStamp)
	{
		CellIdentityWcdma identity = cellInfo.getCellIdentity();
		CellSignalStrengthWcdma signal = cellInfo.getCellSignalStrength();
		// The WCDMA and CDMA builder classes are named differently from the GSM and LTE Builder
		// classes, and each cast must match what RecordFactory returns for the key.
		WcdmaRecord.WcdmaRecordBuilder builder = (WcdmaRecord.WcdmaRecordBuilder) RecordFactory.createBuilder(RecordFactory.WCDMA);
		// WCDMA cells have no physical cell id or tracking area code
		builder.addIdentityRecord(((WcdmaIdentityRecord.WcdmaIdentityRecordBuilder) RecordFactory.createBuilder(RecordFactory.WCDMA_IDENTITY))
				.addCellId(identity.getCid())
				.addAreaCode(identity.getLac())
				.addCountryCode(identity.getMcc())
				.addNetworkCode(identity.getMnc())
				.addPhysicalCellId(Integer.MAX_VALUE)
				.addTrackingAreaCode(Integer.MAX_VALUE)
				.addScramblingCode(identity.getPsc())
				.build())
			.addSignalRecord(((SignalRecord.SignalRecordBuilder) RecordFactory.createBuilder(RecordFactory.SIGNAL))
				.addSignalStrength(signal.getDbm())
				.addSignalLevel(signal.getLevel())
				.addAsuSignalLevel(signal.getAsuLevel())
				.build());
		builder.addRegValue(cellInfo.isRegistered());
		builder.addTimeStamp(timeStamp);
		return builder.build();
	}

	/**
	 * A CDMA identity has no cell id or area code, so it sends the base station, network and
	 * system ids plus the station latitude and longitude that the platform reports.
	 */
	private CdmaRecord buildCdmaRecord(CellInfoCdma cellInfo, long timeStamp)
	{
		CellIdentityCdma identity = cellInfo.getCellIdentity();
		CellSignalStrengthCdma signal = cellInfo.getCellSignalStrength();
		CdmaRecord.CdmaRecordBuilder builder = (CdmaRecord.CdmaRecordBuilder) RecordFactory.createBuilder(RecordFactory.CDMA);
		builder.addIdentityRecord(((CdmaIdentityRecord.CdmaIdentityRecordBuilder) RecordFactory.createBuilder(RecordFactory.CDMA_IDENTITY))
				.addBaseStationId(identity.getBasestationId())
				.addNetworkId(identity.getNetworkId())
				.addSystemId(identity.getSystemId())
				.addLatitude(identity.getLatitude())
				.addLongitude(identity.getLongitude())
				.build())
			.addSignalRecord(((CdmaSignalRecord.CdmaSignalRecordBuilder) RecordFactory.createBuilder(RecordFactory.CDMA_SIGNAL))
				.addSignalStrength(signal.getCdmaDbm())
				.addSignalLevel(signal.getCdmaLevel())
				.addEVSignalStrength(signal.getEvdoDbm())
				.addEvSignalLevel(signal.getEvdoLevel())
				.addEvDBSignalLevel(signal.getEvdoEcio())
				.build());
		builder.addRegValue(cellInfo.isRegistered());
		builder.addTimeStamp(timeStamp);
		return builder.build();
	}
}
