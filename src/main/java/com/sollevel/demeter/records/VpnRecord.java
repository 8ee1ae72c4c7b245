/*
 * Describes one VPN connection attempt (tunnel, host, source, provider, outcome, failure reason,
 * duration, bytes received and sent) and converts it to and from a JSON object with short keys.
 * Parsing goes from a JSON string, a JSON object or an array of objects through fromJson into
 * VpnRecordBuilder and build(); getJSONObject() writes the same keys back. Zero numeric values and
 * an empty failure reason mean "not set": the parser does not pass them on and the writer leaves
 * them out, so they come back from a round trip as absent keys. Success is stored as the int 1 or
 * 0 rather than a boolean.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.device.StringUtils;
import com.sollevel.ticket.activation.ActivationLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class maintains information about VPN which can be used for analytics
 *
 * 
 */
public class VpnRecord extends Record2
{
    private final String tunnelName;
    private final String hostName;
    private final String connectionSource;
    private final String provider;
    private final String failureReason;
    private final double duration;
    private final double bytesRx;
    private final double bytesTx;
    /**
     * 1 for success, 0 otherwise; only setConnectionSuccess(boolean) sets it, so no other value is
     * possible.
     */
    private final int connectionSuccess;

    /**
     * initialize VPN record using the VpnRecordBuilder
     *
     * @param builder builder object to construct VpnRecord
     */
    private VpnRecord(VpnRecordBuilder builder)
    {
        super(builder);
        tunnelName = builder.tunnelName;
        hostName = builder.hostName;
        provider = builder.provider;
        connectionSource = builder.connectionSource;
        connectionSuccess = builder.connectionSuccess;
        failureReason = builder.failureReason;
        duration = builder.duration;
        bytesRx = builder.bytesRx;
        bytesTx = builder.bytesTx;
    }

    /**
     * convert the input String json into VpnRecord
     *
     * @param jsonStr json String to wrap in VpnRecord object
     * @return VpnRecord - object corresponding to jsonStr
     */
    public static VpnRecord fromJson(String jsonStr)
    {
        // A string that is not valid JSON raises JSONException, which is logged and turns into a
        // null result.
        try
        {
            JSONObject jsonRecord = new JSONObject(jsonStr);
            return VpnRecord.fromJson(jsonRecord);
        }
        catch (JSONException e)
        {
            ActivationLogger.error("OM.VpnRecord", e.getMessage());
        }
        return null;
    }

    /**
     * Builds VpnRecord out of a JSON object
     *
     * @param json json object corresponding to the record
     * @return new VpnRecord constructed using the json object
     */
    public static VpnRecord fromJson(JSONObject json)
    {
        // json must not be null, since every key is read from it directly.
        VpnRecordBuilder builder = (VpnRecordBuilder) RecordFactory.createBuilder(RecordFactory.VPN);
        // optString yields an empty string for a missing key, so the four name fields are never
        // null after parsing.
        builder.setHostName(json.optString("h")).setTunnelName(json.optString("n")).
                setConnectionSource(json.optString("cs")).setProvider(json.optString("pv"));

        // An empty or missing "fr" leaves the builder's default empty reason, which
        // getJSONObject() then omits.
        String failureReason = json.optString("fr");
        if(!StringUtils.isNullOrEmpty(failureReason))
        {
            builder.setFailureReason(failureReason);
        }

        double duration = 0;
        try
        {
            // getDouble throws for a missing or non-numeric key; the empty catch keeps duration at
            // 0, which counts as unset and is not passed to the builder.
            duration = json.getDouble("dr");
        }
        catch (JSONException e) { }
        if (duration != 0)
        {
            builder.setDuration(duration);
        }

        // Same pattern as duration: a missing "rxb" leaves 0, which also matches the builder
        // default.
        double bytesRx = 0;
        try
        {
            bytesRx = json.getDouble("rxb");
        }
        catch (JSONException e) { }
        if (bytesRx != 0)
        {
            builder.setBytesRx(bytesRx);
        }

        double bytesTx = 0;
        try
        {
            bytesTx = json.getDouble("txb");
        }
        catch (JSONException e) { }
        if (bytesTx != 0)
        {
            builder.setBytesTx(bytesTx);
        }

        // vpn connection success, 1=success, 0=failure
        int connSuccess = json.optInt("vs");
        // Only exactly 1 counts as success: "vs":1 gives 1, while "vs":0, "vs":2 or a missing key
        // give 0.
        builder.setConnectionSuccess(connSuccess == 1);

        // Missing time stamps read as 0 through optLong.
        builder.addStartTimeStamp(json.optLong("st"));
        builder.addEndTimeStamp(json.optLong("et"));

        return builder.build();
    }

    /**
     * List VpnRecord from json object
     * @param jsonArray to be parsed into VpnRecord
     * @return List of VpnRecord
     */
    public static List<VpnRecord> fromJson(JSONArray jsonArray)
    {
        // A null or empty array returns null, not an empty list, so callers must check for null.
        if (jsonArray != null && jsonArray.length() > 0)
        {
            List<VpnRecord> records = new ArrayList<VpnRecord>();
            for (int i = 0, len = jsonArray.length(); i < len; i++)
            {
                records.add(VpnRecord.fromJson(jsonArray.optJSONObject(i)));
            }

            return records;
        }

        return null;
    }

    /**
     * Gets the json object representing this VpnRecord
     *
     * @return json object, from the values set in this object
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("n", tunnelName);
            jsonObject.put("h", hostName);
            jsonObject.put("cs", connectionSource);
            jsonObject.put("pv", provider);
            // Written as the int 1 or 0, the same form the parser reads back.
            jsonObject.put("vs", connectionSuccess);
            if(!StringUtils.isNullOrEmpty(failureReason))
            {
                jsonObject.put("fr", failureReason);
            }

            // The exact comparison with 0 matches the parser, so a duration of 0.0 is treated as
            // unset and left out.
            if (duration != 0)
            {
                jsonObject.put("dr", duration);
            }

            if (bytesRx != 0)
            {
                jsonObject.put("rxb", bytesRx);
            }

            if (bytesTx != 0)
            {
                jsonObject.put("txb", bytesTx);
            }

            // Both time stamps are written unconditionally, even when they are 0.
            jsonObject.put("st", startTimeStamp);
            jsonObject.put("et", endTimeStamp);
        }
        catch (JSONException e)
        {
            ActivationLogger.error("OM.VpnRecord", e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Implements the VpnRecord Builder
     */
    public static class VpnRecordBuilder extends Builder
    {
        private String tunnelName;
        private String hostName;
        private String connectionSource;
        private String provider;
        private String failureReason;
        public double duration;
        private double bytesRx;
        private double bytesTx;
        private int connectionSuccess;

        public VpnRecordBuilder()
        {
            // These defaults equal the "unset" values that getJSONObject() skips, so a record
            // built without these setters writes no "fr", "dr", "rxb" or "txb".
            failureReason = "";
            duration = 0;
            bytesRx = 0;
            bytesTx = 0;
        }

        public VpnRecordBuilder setTunnelName(String tunnelName) {
            this.tunnelName = tunnelName;
            return this;
        }

        public VpnRecordBuilder setHostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public VpnRecordBuilder setConnectionSource(String connectionSource) {
            this .connectionSource = connectionSource;
            return this;
        }

        public VpnRecordBuilder setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public VpnRecordBuilder setFailureReason(String failureReason) {
            this.failureReason = failureReason;
            return this;
        }

        public VpnRecordBuilder setDuration(double duration) {
            this.duration = duration;
            return this;
        }

        public VpnRecordBuilder setBytesRx(double bytesRx) {
            this.bytesRx = bytesRx;
            return this;
        }

        public VpnRecordBuilder setBytesTx(double bytesTx) {
            this.bytesTx = bytesTx;
            return this;
        }

        public VpnRecordBuilder setConnectionSuccess(boolean connectionSuccess) {
            // Stored as an int so that it can be written directly as the "vs" value.
            this.connectionSuccess = connectionSuccess ? 1 : 0;
            return this;
        }

        /**
         * Builds VpnRecord object
         *
         * @return VpnRecord object
         */
        public VpnRecord build()
        {
            return new VpnRecord(this);
        }
    }
}
