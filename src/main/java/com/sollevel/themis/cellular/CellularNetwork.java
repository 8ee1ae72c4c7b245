package com.sollevel.themis.cellular;

import com.sollevel.device.StringUtils;
import com.sollevel.device.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class CellularNetwork
 * <br><br>
 * Wraps GSM and CDMA cell identity.
 * <p/>
 * GSM fields: {@link CellIdentityGsm#getMcc()}, {@link CellIdentityGsm#getMnc()},
 * {@link CellIdentityGsm#getCid()}, {@link CellIdentityGsm#getLac()}
 * <br><br>
 * CDMA (SID, NID, BID) pair - {@link CellIdentityCdma#getSystemId()}, {@link CellIdentityCdma#getNetworkId()},
 * {@link CellIdentityCdma#getBasestationId()}
 */
public class CellularNetwork {

    private final int mobileCountryCode;    // GSM
    private final int mobileNetworkCode;    // GSM
    private final int locationAreaCode;     // GSM
    private final int cellId;               // GSM
    private final int baseStationId;        // CDMA
    private final int networkId;            // CDMA
    private final int systemId;             // CDMA
    /**
     * Built once in the constructor from the final fields, so it cannot go stale.
     */
    private final String uniqueId;

    private static String logTag = "OM.Themis.cellular.Network";

    /**
     * @param mcc GSM only
     * @param mnc GSM only
     * @param locationAreaCode GSM only
     * @param cellId GSM only
     * @param baseStationId CDMA only
     * @param networkId CDMA only
     * @param systemId CDMA only
     */
    CellularNetwork(int mcc, int mnc, int locationAreaCode, int cellId, int baseStationId,
                    int networkId, int systemId) {
        this.cellId = cellId;
        mobileNetworkCode = mnc;
        mobileCountryCode = mcc;
        this.locationAreaCode = locationAreaCode;
        this.networkId = networkId;
        this.systemId = systemId;
        this.baseStationId = baseStationId;
        uniqueId = buildUniqueId();
    }

    /**
     * Returns 0 for a missing, empty or non-numeric field. A 0 is therefore indistinguishable from
     * an absent value.
     */
    private static int readIntField(JSONObject info, String fieldName) {
        try {
            String cstrField = info.getString(fieldName);
            if (StringUtils.isNullOrEmpty(cstrField)) {
                return 0;
            } else {
                return Integer.parseInt(cstrField);
            }
        } catch (Exception e) {
            Logger2.i(logTag, "Exception while reading json object ", e.getMessage());
            return 0;
        }
    }

    static CellularNetwork fromJsonObject(JSONObject jsonCN) {
        int mcc = readIntField(jsonCN, "mc");
        int mnc = readIntField(jsonCN, "mn");
        int lac = readIntField(jsonCN, "lac");
        int cid = readIntField(jsonCN, "ci");
        int sid = readIntField(jsonCN, "sid");
        int nid = readIntField(jsonCN, "nid");
        int bid = readIntField(jsonCN, "bid");

        // The constructor takes the CDMA values in bid, nid, sid order, the reverse of how they
        // are read above.
        return new CellularNetwork(mcc, mnc, lac, cid, bid, nid, sid);
    }

    /**
     * All seven fields are always included, for example "310:260:1234:5678:0:0:0" for a GSM cell.
     * This keeps ids from different networks apart.
     */
    private String buildUniqueId() {
        return String.format("%d:%d:%d:%d:%d:%d:%d",
                mobileCountryCode, mobileNetworkCode, locationAreaCode, cellId,
                systemId, networkId,  baseStationId);
    }

    /**
     * for CDMA.
     * @return BID value
     */
    public int getBaseStationId() {
        return baseStationId;
    }

    /**
     * For GSM
     * @return Cell id
     */
    public int getCellId() {
        return cellId;
    }

    /**
     * For GSM.
     * @return location area code
     */
    public int getLocationAreaCode() {
        return locationAreaCode;
    }

    /**
     * For GSM.
     * @return mobile country code
     */
    public int getMobileCountryCode() {
        return mobileCountryCode;
    }

    /**
     * For GSM.
     * @return mobile network code
     */
    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    /**
    * for CDMA.
    * @return NID value
    */
    public int getNetworkId() {
        return networkId;
    }

    /**
     * for CDMA.
     * @return SID value
     */
    public int getSystemId() {
        return systemId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public JSONObject toJsonObject() {
        try {

            JSONObject json = new JSONObject();

            // fields with value 0 are written as empty strings
            json.put("ci", this.cellId!=0 ? String.format("%d",cellId) : "");
            json.put("mc", this.mobileCountryCode!=0 ?  String.format("%d",this.mobileCountryCode) : "");
            // The MNC is zero-padded to two digits, so 5 is written as "05". Integer.parseInt
            // reads it back as 5.
            json.put("mn", this.mobileNetworkCode!=0 ? String.format("%02d",this.mobileNetworkCode) : "");
            json.put("lac", this.locationAreaCode!=0 ? String.format("%d",this.locationAreaCode) : "");
            json.put("bid", this.baseStationId!=0 ? String.format("%d",this.baseStationId) : "");
            json.put("nid", this.networkId!=0 ? String.format("%d",this.networkId) : "");
            json.put("sid", this.systemId!=0 ? String.format("%d",this.systemId) : "");

            return json;
        } catch (JSONException jsonErr) {
            Logger2.e(logTag, jsonErr.getMessage());
        }
        // This is reached only when a put fails. Callers then get null.
        return null;
    }
}
