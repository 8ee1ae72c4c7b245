/*
 * Describes the device and app installation behind the logged data and converts it to and from
 * JSON. It covers the operating system, product, language, profile and preference-profile details,
 * SDK and application ids, network name and a mobile carrier number. The builder collects every
 * field, fromJson fills them all from short keys, and getJSONObject writes them back under the
 * same keys. Most string fields are written on every call, with null turned into an empty string.
 * The preference-profile fields, network name and carrier number are written only when non-empty,
 * and the carrier number is kept as text but written as a number.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;
import com.sollevel.device.NumberParser;
import com.sollevel.device.StringUtils;

/**
 * Class for logging Device data. Instances of this class are created by using
 * its Builder
 *
 */
public class DeviceRecord extends Record2
{
    private String os;
    private String osVersion;
    private String installId;
    private String productName;
    private String productVersion;
    private String language;
    /**
     * Profile id and version use the keys "plid" and "plv" and are always written, unlike the
     * preference-profile fields below.
     */
    private String profileId;
    private String profileVersion;
    /**
     * Written under "n", and only when non-empty.
     */
    private String networkName;
    /**
     * Kept as text; getJSONObject turns it into a long and leaves it out when that gives 0.
     */
    private String mobileCarrierNumber;
    private String manufacturerName;
    private String modelName;
    /**
     * The SDK version and application id use "sdkv" and "apid" and are always written, as empty
     * strings when unset.
     */
    private String sdkVersion;
    private String applicationId;
    /**
     * Stored under the key "app", while its name and type use "ppn" and "ppt".
     */
    private String preferenceProfileId;
    private String preferenceProfileName;
    private String preferenceProfileType;

    private static String tag = "DeviceRecord";

    /**
     * Private, so records are made only through DeviceRecordBuilder.build().
     */
    private DeviceRecord(DeviceRecordBuilder b)
    {
        super(b);
        os = b.os;
        osVersion = b.osVersion;
        installId = b.installId;
        productName = b.productName;
        productVersion = b.productVersion;
        language = b.language;
        profileId = b.profileId;
        profileVersion = b.profileVersion;
        networkName = b.networkName;
        mobileCarrierNumber = b.mobileCarrierNumber;
        manufacturerName = b.manufacturerName;
        modelName = b.modelName;
        sdkVersion = b.sdkVersion;
        applicationId = b.applicationId;
        preferenceProfileId = b.preferenceProfileId;
        preferenceProfileName = b.preferenceProfileName;
        preferenceProfileType = b.preferenceProfileType;
    }

    /**
     * Every setter stores its argument as given, null included; null and empty values are handled
     * only in getJSONObject.
     */
    public static class DeviceRecordBuilder extends Record2.Builder
    {
        private String os;
        private String osVersion;
        private String installId;
        private String productName;
        private String productVersion;
        private String language;
        private String profileId;
        private String profileVersion;
        private String networkName;
        private String mobileCarrierNumber;
        private String manufacturerName;
        private String modelName;
        private String sdkVersion;
        private String applicationId;
        private String preferenceProfileId;
        private String preferenceProfileName;
        private String preferenceProfileType;

        public DeviceRecordBuilder()
        {
        }

        public DeviceRecordBuilder addOS(String os)
        {
            this.os = os;
            return this;
        }

        public DeviceRecordBuilder addOSVersion(String osv)
        {
            this.osVersion = osv;
            return this;
        }

        public DeviceRecordBuilder addInstallId(String installId)
        {
            this.installId = installId;
            return this;
        }

        public DeviceRecordBuilder addProductVersion(String productVersion)
        {
            this.productVersion = productVersion;
            return this;
        }

        public DeviceRecordBuilder addProductName(String productName)
        {
            this.productName = productName;
            return this;
        }

        public DeviceRecordBuilder addModelName(String modelName)
        {
            this.modelName = modelName;
            return this;
        }

        public DeviceRecordBuilder addManufacturerName(String mn)
        {
            this.manufacturerName = mn;
            return this;
        }

        public DeviceRecordBuilder addLanguage(String lang)
        {
            this.language = lang;
            return this;
        }

        public DeviceRecordBuilder addNetworkName(String netName)
        {
            this.networkName = netName;
            return this;
        }

        public DeviceRecordBuilder addMobileCarrierNumber(String mcn)
        {
            this.mobileCarrierNumber = mcn;
            return this;
        }

        public DeviceRecordBuilder addSdkVersion(String sdkVersion)
        {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public DeviceRecordBuilder addApplicationId(String applicationId)
        {
            this.applicationId = applicationId;
            return this;
        }

        public DeviceRecordBuilder addProfileId(String profileId)
        {
            this.profileId = profileId;
            return this;
        }

        public DeviceRecordBuilder addProfileVersion(String profileVersion)
        {
            this.profileVersion = profileVersion;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileId(String profileId)
        {
            this.preferenceProfileId = profileId;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileName(String profileName)
        {
            this.preferenceProfileName = profileName;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileType(String profileType)
        {
            this.preferenceProfileType = profileType;
            return this;
        }

        public DeviceRecord build()
        {
            return new DeviceRecord(this);
        }
    }

    /**
     * Returns an DeviceRecord object from the trustedJs Data
     *
     * @return DeviceRecord
     */

    public static DeviceRecord fromJson(JSONObject trustedJSData)
    {
        // The argument must not be null, since there is no guard before the first optLong call.
        // The builder comes from RecordFactory under the DEVICE key and is cast to this builder
        // type.
        DeviceRecordBuilder builder = (DeviceRecordBuilder) RecordFactory
                .createBuilder(RecordFactory.DEVICE);
        // A missing "t" reads as 0; no start or end timestamp is read.
        builder.addTimeStamp(trustedJSData.optLong("t"));
        // Missing string keys read as empty strings, never null, so a parsed record has no null
        // fields, and getJSONObject then leaves out the optional keys because they are empty.
        builder.addInstallId(trustedJSData.optString("iid"));
        builder.addManufacturerName(trustedJSData.optString("mfg"));
        builder.addModelName(trustedJSData.optString("ml"));
        builder.addProductName(trustedJSData.optString("pn"));
        builder.addProductVersion(trustedJSData.optString("pv"));
        builder.addLanguage(trustedJSData.optString("lang"));
        builder.addOS(trustedJSData.optString("os"));
        builder.addOSVersion(trustedJSData.optString("osv"));
        builder.addProfileId(trustedJSData.optString("plid"));
        builder.addProfileVersion(trustedJSData.optString("plv"));
        builder.addPreferenceProfileId(trustedJSData.optString("app"));
        builder.addPreferenceProfileName(trustedJSData.optString("ppn"));
        builder.addPreferenceProfileType(trustedJSData.optString("ppt"));
        builder.addSdkVersion(trustedJSData.optString("sdkv"));
        builder.addApplicationId(trustedJSData.optString("apid"));
        builder.addNetworkName(trustedJSData.optString("n"));
        // If "mcn" arrives as a JSON number, optString gives its text form, which getJSONObject
        // turns back into a long when writing.
        builder.addMobileCarrierNumber(trustedJSData.optString("mcn"));

        return builder.build();
    }

    /**
     * Returns the JSONObject for Device
     *
     * @return JSONObject
     */

    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();

        try
        {
            // timeStamp is the only time value this record writes.
            obj.put("t", timeStamp);
            // null2Empty keeps these keys present on every call, even when a field was never set.
            obj.put("iid", StringUtils.null2Empty(installId));
            obj.put("mfg", StringUtils.null2Empty(manufacturerName));
            obj.put("ml", StringUtils.null2Empty(modelName));
            obj.put("pn", StringUtils.null2Empty(productName));
            obj.put("pv", StringUtils.null2Empty(productVersion));
            obj.put("lang", StringUtils.null2Empty(language));
            obj.put("os", StringUtils.null2Empty(os));
            obj.put("osv", StringUtils.null2Empty(osVersion));
            obj.put("plid", StringUtils.null2Empty(profileId));
            obj.put("plv", StringUtils.null2Empty(profileVersion));

            // Each preference-profile key is written only when its value is neither null nor
            // empty, so a record without a preference profile has no "app", "ppn" or "ppt" keys.
            if (!StringUtils.isNullOrEmpty(preferenceProfileId))
            {
                obj.put("app", preferenceProfileId);
            }

            if (!StringUtils.isNullOrEmpty(preferenceProfileName))
            {
                obj.put("ppn", preferenceProfileName);
            }

            if (!StringUtils.isNullOrEmpty(preferenceProfileType))
            {
                obj.put("ppt", preferenceProfileType);
            }

            obj.put("sdkv", StringUtils.null2Empty(sdkVersion));
            obj.put("apid", StringUtils.null2Empty(applicationId));
            // The network name is optional in the same way.
            if (!StringUtils.isNullOrEmpty(networkName))
            {
                obj.put("n", networkName);
            }

            if (!StringUtils.isNullOrEmpty(mobileCarrierNumber))
            {
                // Only a non-zero long is written: text that NumberParser turns into 12345 is
                // written as the number 12345, while a result of 0 leaves "mcn" out.
                long mcn = NumberParser.getLong(mobileCarrierNumber);
                if (mcn != 0)
                    obj.put("mcn", mcn);
            }
        }
        catch (JSONException e)
        {
            // The message is concatenated into a single argument before logging, and the partly
            // filled object is still returned.
            Logger2.error(tag, "JSONException: " + e.getMessage());
        }
        return obj;
    }
}
