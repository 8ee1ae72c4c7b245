/*
 * Takes a one-time snapshot of the mobile network and SIM when it is constructed, using
 * TelephonyManager, and exposes the values through getters as a ConnectionInfo tagged with the MDS
 * data source. Reads that need a permission are done only when PermissionChecker grants it;
 * otherwise those fields keep their defaults.
 */
package com.sollevel.conn.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.DataSource;
import com.sollevel.permissions.PermissionChecker;

public class CellNetworkInfo extends ConnectionInfo {
    /**
     * cellId, deviceId and subscriberId default to empty strings, while the other strings stay
     * null if no TelephonyManager is available.
     */
    private String cellId = "";
    private String deviceId = "";

    private String mdsNetworkTypeStr;
    private int mdsNetworkType;
    private String networkCountryIso;
    private String simOperator;
    private String simOperatorName;
    private String subscriberId = "";
    private boolean roaming;

    public CellNetworkInfo(Context context, String mdsNetworkTypeStr)
    {
        // Every instance is labelled DataSource.MDS, whatever network the caller describes.
        super(DataSource.MDS);
        CellLocation cellLocation = null;
        // Stored exactly as the caller passes it; it is independent of mdsNetworkType, which is
        // read from the telephony service.
        this.mdsNetworkTypeStr = mdsNetworkTypeStr;

        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if( manager != null)
        {
            // the cell location is only read with location permission
            if( PermissionChecker.getInstance(context).hasLocationPermission()) {
                cellLocation = manager.getCellLocation();
                // The class is matched exactly, so a subclass of either location type also leaves
                // cellId empty.
                if (cellLocation == null)
                    cellId = "";
                else if (cellLocation.getClass().equals(GsmCellLocation.class))
                    cellId = Integer.toString(((GsmCellLocation) cellLocation).getCid());//GSM network
                else if (cellLocation.getClass().equals(CdmaCellLocation.class))
                    cellId = Integer.toString(((CdmaCellLocation) cellLocation).getBaseStationId());//CDMA network
            }
            networkCountryIso = manager.getNetworkCountryIso();

            // Without telephony permission, deviceId and subscriberId remain empty strings.
            if( PermissionChecker.getInstance(context).hasTelephonyPermission())
            {
                deviceId = manager.getDeviceId();
                subscriberId = manager.getSubscriberId();
            }

            simOperator =  manager.getSimOperator();
            simOperatorName = manager.getSimOperatorName();

            // This is the raw TelephonyManager network type constant, not a name;
            // NetworkUtil.getDetailedNetworkClass turns the same constant into a label.
            mdsNetworkType = manager.getNetworkType();
            roaming = manager.isNetworkRoaming();

        }

    }

    public String getCellId()
    {
        return cellId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getMdsNetworkType() {
        return mdsNetworkType;
    }

    public String getMdsNetworkTypeStr() {
        return mdsNetworkTypeStr;
    }

    public String getNetworkCountryIso() {
        return networkCountryIso;
    }

    public String getSimOperator() {
        return simOperator;
    }

    public String getSimOperatorName() {
        return simOperatorName;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public boolean isRoaming() {
        return roaming;
    }
}
