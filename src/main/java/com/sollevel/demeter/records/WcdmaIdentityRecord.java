/*
 * Holds the identity numbers of one cell (cell id, area code, country and network codes, physical
 * cell id, tracking area code and scrambling code) and converts them to and from JSON. fromJson
 * fills WcdmaIdentityRecordBuilder from the keys ci, lac, mc, mn, pci, tac and psc, and
 * getJSONObject() writes each field back under the same key. Integer.MAX_VALUE serves as the
 * marker for an unavailable field on both sides, and a record with no available field serialises
 * to null rather than an empty object.
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for maintaining the Wcdma Registration identity record
 *
 */

public class WcdmaIdentityRecord extends Record2
{
    /**
     * Each field equals Integer.MAX_VALUE when unavailable; any other int, including 0 and
     * negative numbers, is written out.
     */
    private final int cellId;
    private final int areaCode;
    private final int countryCode;
    private final int networkCode;
    private final int physicalCellId;
    private final int trackingAreaCode;
    private final int scramblingCode;
    
    /**
     * initialize identity record using the builder
     *
     * @param builder mobile identity record builder
     */
    public WcdmaIdentityRecord(WcdmaIdentityRecordBuilder builder)
    {
        super(builder);
        cellId = builder.cellId;
        areaCode = builder.areaCode;
        countryCode = builder.countryCode;
        networkCode = builder.networkCode;
        physicalCellId = builder.physicalCellId;
        trackingAreaCode = builder.trackingAreaCode;
        scramblingCode = builder.scramblingCode;
    }
    
    /**
     * Gets the mobile IdentityRecord from the JSON object
     * 
     * @param jsonObject for IdentityRecord 
     * @return builds the identityRecord from the json object.
     */
    public static WcdmaIdentityRecord fromJson(JSONObject jsonObject)
    {
       // A null object gives a null result instead of a record.
       if(jsonObject != null)
       {
           // A missing key reads as Integer.MAX_VALUE, the unavailable marker, so such fields
           // are skipped again on output.
           WcdmaIdentityRecordBuilder builder = (WcdmaIdentityRecordBuilder) RecordFactory.createBuilder(RecordFactory.WCDMA_IDENTITY);
           // Example: {"ci":5,"mc":7} gives cellId 5, countryCode 7 and Integer.MAX_VALUE in the
           // other five fields, and getJSONObject() returns {"ci":5,"mc":7}. An input value of
           // exactly Integer.MAX_VALUE looks the same as a missing key and is dropped on output.
           builder.addCellId(jsonObject.optInt("ci", Integer.MAX_VALUE));
           builder.addAreaCode(jsonObject.optInt("lac", Integer.MAX_VALUE));
           builder.addCountryCode(jsonObject.optInt("mc", Integer.MAX_VALUE));
           builder.addNetworkCode(jsonObject.optInt("mn", Integer.MAX_VALUE));
           builder.addPhysicalCellId(jsonObject.optInt("pci", Integer.MAX_VALUE));
           builder.addTrackingAreaCode(jsonObject.optInt("tac", Integer.MAX_VALUE));
           builder.addScramblingCode(jsonObject.optInt("psc", Integer.MAX_VALUE));
       
           return builder.build();
       }
       return null;
    }
    
    /**
     * Gets the json object representing this identity record
     *
     * @return json object for registration record
     */
    @Override
    public JSONObject getJSONObject()
    {
        // Keys are added one at a time, so the final length shows whether any field was available.
        JSONObject identityRecord = new JSONObject();
        try
        {
            if(cellId != Integer.MAX_VALUE)
            {
                identityRecord.put("ci",cellId);
            }
            if(areaCode != Integer.MAX_VALUE)
            {
                identityRecord.put("lac",areaCode);
            }
            if(countryCode != Integer.MAX_VALUE)
            {
                identityRecord.put("mc",countryCode);
            }
            if(networkCode != Integer.MAX_VALUE)
            {
                identityRecord.put("mn",networkCode);
            }
            if(physicalCellId != Integer.MAX_VALUE)
            {
                identityRecord.put("pci",physicalCellId);
            }
            if(trackingAreaCode != Integer.MAX_VALUE)
            {
                identityRecord.put("tac",trackingAreaCode);
            }
            if(scramblingCode != Integer.MAX_VALUE)
            {
                identityRecord.put("psc",scramblingCode);
            }
        }
        catch (JSONException e)
        {
            // The exception is logged, and the keys added before it still decide whether an object
            // or null is returned.
            Logger2.error("OM.WcdmaIdentityRecord", "JSONException:", e.getMessage());
        }
        // Returns null, not an empty object, when no field was written, so callers must handle a
        // null result.
        return identityRecord.length() > 0 ?identityRecord:null ;
    }

    /**
     * Builds WcdmaRegistration record
     *
     */
    public static class WcdmaIdentityRecordBuilder extends Builder
    {
        /**
         * Builder fields start at 0, not Integer.MAX_VALUE, so a field never set through its add
         * method is written as 0; only fromJson supplies the unavailable marker for missing keys.
         */
        private int cellId;
        private int areaCode;
        private int countryCode;
        private int networkCode;
        private int physicalCellId;
        private int trackingAreaCode;
        private int scramblingCode;

        public WcdmaIdentityRecordBuilder addCellId(int cellId)
        {
            this.cellId = cellId;
            return this;
        }

        public WcdmaIdentityRecordBuilder addAreaCode(int areaCode)
        {
            this.areaCode = areaCode;
            return this;
        }
        public WcdmaIdentityRecordBuilder addCountryCode(int countryCode)
        {
            this.countryCode= countryCode;
            return this;
        }
        public WcdmaIdentityRecordBuilder addNetworkCode(int networkCode)
        {
            this.networkCode= networkCode;
            return this;
        }
        public WcdmaIdentityRecordBuilder addPhysicalCellId(int physicalCellId)
        {
            this.physicalCellId= physicalCellId;
            return this;
        }
        public WcdmaIdentityRecordBuilder addTrackingAreaCode(int trackingAreaCode)
        {
            this.trackingAreaCode= trackingAreaCode;
            return this;
        }
        public WcdmaIdentityRecordBuilder addScramblingCode(int scramblingCode)
        {
            this.scramblingCode= scramblingCode;
            return this;
        }

        public WcdmaIdentityRecord build()
        {
            return new WcdmaIdentityRecord(this);
        }

    }    
}
