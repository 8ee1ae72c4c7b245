/*
 * Holds the identity of a CDMA cell, which is its base station, network and system ids plus
 * latitude and longitude, and converts it to and from JSON. Integer.MAX_VALUE is the "not present"
 * marker: fromJson stores it for any missing key, and getJSONObject skips any field that holds it.
 * A record with all five fields unset therefore serializes to null instead of an empty object.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;

/**
 * Class for logging CDMA Identity data. Instances of this class are created by
 * using its Builder
 *
 */
public class CdmaIdentityRecord extends Record2
{

    /**
     * Each field uses Integer.MAX_VALUE to mean absent; a record built without calling a setter
     * holds 0 instead, and 0 is written as a real value.
     */
    private int baseStationId;
    private int networkId;
    private int latitude;
    private int longitude;
    private int systemId;

    public CdmaIdentityRecord(CdmaIdentityRecordBuilder b)
    {
        super(b);
        baseStationId = b.baseStationId;
        networkId = b.networkId;
        latitude = b.latitude;
        longitude = b.longitude;
        systemId = b.systemId;
    }

    public static class CdmaIdentityRecordBuilder extends Record2.Builder
    {
        private int baseStationId;
        private int networkId;
        private int latitude;
        private int longitude;
        private int systemId;

        public CdmaIdentityRecordBuilder()
        {
        }

        public CdmaIdentityRecordBuilder addBaseStationId(int bid)
        {
            baseStationId = bid;
            return this;
        }

        public CdmaIdentityRecordBuilder addNetworkId(int nid)
        {
            networkId = nid;
            return this;
        }

        public CdmaIdentityRecordBuilder addLatitude(int l)
        {
            latitude = l;
            return this;
        }

        public CdmaIdentityRecordBuilder addLongitude(int l)
        {
            longitude = l;
            return this;
        }

        public CdmaIdentityRecordBuilder addSystemId(int sid)
        {
            systemId = sid;
            return this;
        }

        public CdmaIdentityRecord build()
        {
            return new CdmaIdentityRecord(this);
        }
    }

    /**
     * Returns CdmaIdentityRecord object from trustedJs data
     *
     * @return CDMAID
     */
    public static CdmaIdentityRecord fromJson(JSONObject trustedJSData)
    {
        if (trustedJSData != null)
        {
            // The builder comes from RecordFactory under the CDMA_IDENTITY key and is cast to this
            // builder type.
            CdmaIdentityRecordBuilder builder = (CdmaIdentityRecordBuilder) RecordFactory
                    .createBuilder(RecordFactory.CDMA_IDENTITY);
            // A key that is present but not numeric also falls back to Integer.MAX_VALUE, so it
            // too is dropped on write.
            builder.addBaseStationId(trustedJSData.optInt("bid", Integer.MAX_VALUE));
            builder.addNetworkId(trustedJSData.optInt("nid", Integer.MAX_VALUE));
            builder.addSystemId(trustedJSData.optInt("sid", Integer.MAX_VALUE));
            // Missing keys read as Integer.MAX_VALUE, so after parsing they are left out when
            // written.
            builder.addLatitude(trustedJSData.optInt("lt", Integer.MAX_VALUE));
            builder.addLongitude(trustedJSData.optInt("lg", Integer.MAX_VALUE));

            return builder.build();
        }
        return null;
    }

    /**
     * Returns CDMAID as a JSONObject
     *
     * @return JSONObject for CDMAID
     */

    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            // Example: parsing {"bid":7} gives a base station id of 7 and MAX_VALUE for the other
            // four fields, so only {"bid":7} is written back.
            if (latitude != Integer.MAX_VALUE)
                obj.put("lt", latitude);
            if (longitude != Integer.MAX_VALUE)
                obj.put("lg", longitude);
            if (baseStationId != Integer.MAX_VALUE)
                obj.put("bid", baseStationId);
            if (networkId != Integer.MAX_VALUE)
                obj.put("nid", networkId);
            if (systemId != Integer.MAX_VALUE)
                obj.put("sid", systemId);
        }
        catch (JSONException e)
        {
            // Errors are logged, and whatever keys were already added still decide the result
            // below.
            Logger2.error("OM.CdmaIdentityRecord", "JSONException:", e.getMessage());
        }
        // With all five fields absent the object is empty and null is returned, so callers must
        // handle a null result.
        if (obj.length() > 0)
        {
            return obj;
        }
        return null;
    }

}
