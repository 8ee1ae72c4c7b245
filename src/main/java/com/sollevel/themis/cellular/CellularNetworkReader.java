/*
 * Queries the telephony service for the cells the device reports and turns each registered one
 * into a CellularNetwork. GSM, LTE and WCDMA identities fill the GSM slots, and CDMA identities
 * fill the CDMA slots. getCellularNetworkInfo is the entry point and returns null below API level
 * 17. readCellularNetworks returns null when location permission is missing or the cell list is
 * unavailable, and otherwise returns a list that may be empty.
 */
package com.sollevel.themis.cellular;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.permissions.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

public class CellularNetworkReader {

    private final Context context;
    private final String logTag = "OM.CNIP";

    public CellularNetworkReader(Context context) {
        this.context = context;
    }

    /**
     * The annotation only affects lint checks; the actual API level check is in
     * getCellularNetworkInfo.
     */
    @TargetApi(18)
    private ArrayList<CellularNetwork> readCellularNetworks() {
        PermissionChecker permissionChecker = PermissionChecker.getInstance(context);
        // A missing location permission gives null rather than an empty list, so callers see it
        // the same way as an unavailable cell list.
        if (!permissionChecker.hasLocationPermission()) {
            Logger2.i(logTag, "Permission denied by the user");
            return null;
        }
        ArrayList<CellularNetwork> result = new ArrayList<>();
        try {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // getAllCellInfo may return null when the platform has no cell information.
            List<CellInfo> cellInfoList = telMgr.getAllCellInfo();
            if (cellInfoList == null) {
                Logger2.i(logTag, "no cell info list available");
                return null;
            }

            for (CellInfo cellInfo : cellInfoList) {
                // Only registered cells are kept, so unregistered neighbouring cells never reach
                // the result.
                if (!cellInfo.isRegistered()) {
                    continue;
                }

                CellularNetwork cn = null;
                if (cellInfo instanceof CellInfoGsm) {
                    CellIdentityGsm cellIdentity = ((CellInfoGsm) cellInfo).getCellIdentity();
                    cn = new CellularNetwork(cellIdentity.getMcc(), cellIdentity.getMnc(),
                            cellIdentity.getLac(), cellIdentity.getCid(),0,0,0);
                } else if (cellInfo instanceof CellInfoCdma) {
                    CellIdentityCdma cellIdentity = ((CellInfoCdma) cellInfo).getCellIdentity();
                    // GSM related fields are set to 0,0,0,0
                    cn = new CellularNetwork(0, 0,0,0,
                            cellIdentity.getBasestationId(), cellIdentity.getNetworkId(), cellIdentity.getSystemId());

                } else if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte cellIdentity = ((CellInfoLte) cellInfo).getCellIdentity();
                    // The LTE tracking area code goes into the location area slot and the LTE cell
                    // identity into the cell id slot, so LTE cells share the GSM layout of the
                    // unique id.
                    cn = new CellularNetwork(cellIdentity.getMcc(), cellIdentity.getMnc(),
                            cellIdentity.getTac(), cellIdentity.getCi(),0,0,0);

                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    cn = new CellularNetwork(cellIdentity.getMcc(), cellIdentity.getMnc(),
                            cellIdentity.getLac(),cellIdentity.getCid(),0,0,0);
                } else {
                    // Other CellInfo types are logged and left out, since cn stays null.
                    Logger2.e("Unknown Type!");
                }

                if (cn != null) {
                    result.add(cn);
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, and the cells added before it are still returned.
            Logger2.e(logTag, "Exception" ,e.getMessage());
        }
        return result;
    }

    public ArrayList<CellularNetwork> getCellularNetworkInfo() {
        // JELLY_BEAN_MR1 is API level 17; earlier versions always get null.
        if (DeviceIdentity.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return readCellularNetworks();
        }
        return null;
    }
}
