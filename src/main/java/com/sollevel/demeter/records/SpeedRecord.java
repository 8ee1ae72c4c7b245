package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.device.Logger2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *Class for holding Speed record
 *
 *
 */
public class SpeedRecord extends Record2
{
    /**
     * JSON tag for speed test mode
     */
    protected static final String speedTestMode = "m";
    /**
     * JSON tag for latency in speed test
     */
    protected static final String speedTestLatency = "l";
    /**
     * JSON tag for download data in speed test
     */
    protected static final String speedTestDownBytes = "dss";
    /**
     * JSON tag for download time taken in speed test
     */
    protected static final String speedTestDownTimeTaken = "dst";
    /**
     * JSON tag for packet loss in speed test
     */
    protected static final String speedTestPacketLoss = "pl";
    /**
     * JSON TAG for upload bytes in speed test
     */
    protected static final String speedTestUpBytes = "ups";
    /**
     * JSON tag for upload time taken in speed test
     */
    protected static final String speedTestUpTimeTaken = "upt";
    /**
     * JSON tag for upload speed in speed test
     */
    protected static final String speedTestUploadSpeed = "up";
    /**
     * JSON tag for download speed in speed test
     */
    protected static final String speedTestDownloadSpeed = "ds";
    /**
     * JSON tag for media in speed test
     */
    protected static final String speedTestMedia = "md";
    /**
     * JSON tag for server url in speed test
     */
    protected static final String speedTestServerURL = "ur";
    /**
     * JSON tag for test type in speed test
     */
    protected static final String speedTestType = "tp";
    /**
     * JSON tag for status code in speed test
     */
    protected static final String speedTestStatusCode = "sc";

    /**
     * Latency and packet loss are always written to JSON, even when zero; the transfer and speed
     * fields below are written only when positive.
     */
    private final double latency;
    private final double uploadSpeed;
    private final double downloadSpeed;
    private final double uploadDataMegaBytes;
    /**
     * Package-private, unlike its siblings, so other classes in this package can read it directly.
     */
    final double downloadDataMegaBytes;
    private final long uploadTimeTaken;
    private final long downloadTimeTaken;
    private final int testType;
    private final int mode;
    private final String media;
    private final String serverUrl;
    /**
     * The only non-final scalar field, but nothing in this class reassigns it after construction.
     */
    private int statusCode;
    private final int packetLoss;
    private MobileRecord mobileRecord;
    private NetworkRecord networkRecord;
    private GeoRecord geoRecord;

    /**
     * initialize speed record using the builder
     *
     * @param builder speed record builder
     */
    private SpeedRecord(SpeedRecordBuilder builder)
    {
       super(builder);
        mode = builder.mode;
        latency = builder.latency;
        downloadDataMegaBytes = builder.downloadDataMegaBytes;
        packetLoss = builder.packetLoss;
        downloadTimeTaken = builder.downloadTimeTaken;
        uploadDataMegaBytes = builder.uploadDataMegaBytes;
        uploadTimeTaken = builder.uploadTimeTaken;
        uploadSpeed = builder.uploadSpeed;
        downloadSpeed = builder.downloadSpeed;
        media = builder.media;
        serverUrl = builder.serverUrl;
		testType = builder.testType;
		statusCode = builder.statusCode;
        mobileRecord = builder.mobileRecord;
        networkRecord = builder.networkRecord;
        geoRecord = builder.geoRecord;
    }

    /**
     * Builds the speed record from JSON object
     *
     * @param json JSON object which represents a speed record
     * @return new SpeedRecord corresponding to the JSON
     */
    public static SpeedRecord fromJson(JSONObject json)
    {
        if(json != null)
        {
            SpeedRecordBuilder builder =
                    (SpeedRecordBuilder) RecordFactory.createBuilder(RecordFactory.SPEED);

            // Missing "st" or "et" keys become 0 through optLong, not the builder's own defaults.
            builder.addStartTimeStamp(json.optLong("st")).addEndTimeStamp(json.optLong("et"));
            // optDouble yields NaN for a missing key, and NaN fails the "> 0" checks in
            // getJSONObject, so absent sizes and speeds stay omitted on re-serialisation. optInt
            // and optLong yield 0 instead.
            builder.addMedia(json.optString(speedTestMedia)).addMode(json.optInt(speedTestMode)).
                    addTestType(json.optInt(speedTestType)).addStatusCode(json.optInt(speedTestStatusCode)).
                    addServerURL(json.optString(speedTestServerURL)).addLatency(json.optDouble(speedTestLatency, 0)).
                    addPacketLoss(json.optInt(speedTestPacketLoss)).
                    addUploadDataMegaBytes(json.optDouble(speedTestUpBytes)).
                    addDownloadDataMegaBytes((json.optDouble(speedTestDownBytes))).
                    addUploadTimeTaken(json.optLong(speedTestUpTimeTaken)).
                    addDownloadTimeTaken(json.optLong(speedTestDownTimeTaken)).
                    addDownloadSpeed(json.optDouble(speedTestDownloadSpeed)).
                    addUploadSpeed(json.optDouble(speedTestUploadSpeed));

            // add mobile record, if any
            builder.addMobileRecord(MobileRecord.fromJson(json.optJSONObject(
                    "mb")));
            // add network record, if any
            builder.addNetworkRecord(NetworkRecord.fromJson(json.optJSONObject(
                    "net")));
            // set GPS record, if any
            builder.addGeoRecord(GeoRecord.fromJson(json.optJSONObject(
                    "gp")));
            return builder.build();

        }
        // A null input gives null, not an empty record.
        return null;
    }

    /**
     * List SpeedRecord from json object
     * @param jsonArray to be parsed into speed record
     * @return List of speed records
     */
    public static List<SpeedRecord> fromJson(JSONArray jsonArray)
    {
        // Both a null array and an empty array give null rather than an empty list, so callers
        // must check for null.
        if(jsonArray != null && jsonArray.length() > 0)
        {
            List<SpeedRecord> records = new ArrayList<SpeedRecord>();
            for(int ii =0 ; ii < jsonArray.length(); ii++)
            {
                // A non-object element makes optJSONObject return null, which puts a null entry in
                // the list.
                records.add(SpeedRecord.fromJson(jsonArray.optJSONObject(ii)));
            }
            return records;
        }
        return null;
    }
    
    /**
     * Gets the json object representing this speed record
     *
     * @return json object for speed test
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();

        try
        {   
            // Key order here only sets insertion order; JSONObject does not keep that order when
            // serialised.
            json.put("st", startTimeStamp);
            json.put(speedTestMedia, media);
            json.put(speedTestMode, mode);
			json.put(speedTestType, testType);
			json.put(speedTestStatusCode, statusCode);
			json.put(speedTestServerURL, serverUrl);
            if(mobileRecord != null)
            {
                json.put("mb", mobileRecord.getJSONObject());
            }
            if(networkRecord != null)
            {
                json.put("net", networkRecord.getJSONObject());
            }
           if(geoRecord != null)
            {
               json.put("gp", geoRecord.getJSONObject());
            }
            json.put(speedTestLatency, latency);
            json.put(speedTestPacketLoss, packetLoss);

            // The builder defaults these fields to -1 as a "not set" marker, so only positive
            // values are written. A real measurement of 0 is dropped along with unset ones.
            if(uploadDataMegaBytes > 0.0)
            {
                json.put(speedTestUpBytes,
                        uploadDataMegaBytes);
            }

            if(downloadDataMegaBytes > 0.0)
            {
                json.put(speedTestDownBytes,
                        downloadDataMegaBytes);
            }

            if(uploadTimeTaken > 0)
            {
                json.put(speedTestUpTimeTaken, uploadTimeTaken);
            }

            if(downloadTimeTaken > 0)
            {
                json.put(speedTestDownTimeTaken, downloadTimeTaken);
            }

            if(downloadSpeed > 0)
            {
                json.put(speedTestDownloadSpeed, downloadSpeed);
            }

            if(uploadSpeed > 0)
            {
                json.put(speedTestUploadSpeed, uploadSpeed);
            }

            json.put("et",endTimeStamp);
        }
        catch (JSONException e)
        {
            // On failure the fields put so far are kept and a partial object is returned, never
            // null.
            Logger2.error("SpeedRecord", "JSONException:", e.getMessage());
        }

        return json;
    }

    /**
     * Builds SpeedRecord object
     *
     */
    public static class SpeedRecordBuilder extends Builder
    {
        private double latency;
        private double downloadDataMegaBytes;
        private double uploadDataMegaBytes;
        private double uploadSpeed;
        private double downloadSpeed;
        private long uploadTimeTaken;
        private long downloadTimeTaken;
        private int mode;
        private String media;
        private String serverUrl;
        private int testType;
        private int statusCode;
        private int packetLoss;
        private MobileRecord mobileRecord;
        private NetworkRecord networkRecord;
        private GeoRecord geoRecord;

        public SpeedRecordBuilder()
        {
            // -1 marks "not measured"; getJSONObject skips any value that is not positive.
            downloadDataMegaBytes = -1;
            downloadTimeTaken = -1;
            uploadDataMegaBytes = -1;
            uploadTimeTaken = -1;
            uploadSpeed = -1;
            downloadSpeed = -1;
        }

        public SpeedRecordBuilder addLatency(double latency)
        {
            this.latency = latency;
            return this;
        }

        /**
         * Adds download data size in bytes
         *
         * @param downloadDataBytes - download data in bytes
         * @return speed record builder
         */
        public SpeedRecordBuilder addDownloadDataBytes(double downloadDataBytes)
        {
            // Converts bytes to mebibytes by dividing by 1024 * 1024. Example: 5242880 bytes
            // becomes 5.0.
            this.downloadDataMegaBytes = 1 / 1048576.0 * downloadDataBytes;
            return this;
        }

        public SpeedRecordBuilder addDownloadDataMegaBytes(double downloadDataMegaBytes)
        {
            this.downloadDataMegaBytes = downloadDataMegaBytes;
            return this;
        }

        public SpeedRecordBuilder addDownloadTimeTaken(long downloadTimeTaken)
        {
            this.downloadTimeTaken = downloadTimeTaken;
            return this;
        }

        /**
         * Adds upload data size in bytes
         *
         * @param uploadDataBytes - upload data size
         * @return  speed record builder
         */
        public SpeedRecordBuilder addUploadDataBytes(double uploadDataBytes)
        {
            // Same conversion as the download size: 1048576 bytes becomes 1.0.
            this.uploadDataMegaBytes = 1 / 1048576.0 * uploadDataBytes;
            return this;
        }
        public SpeedRecordBuilder addUploadDataMegaBytes(double uploadDataMegaBytes)
        {
            this.uploadDataMegaBytes = uploadDataMegaBytes;
            return this;
        }
        public SpeedRecordBuilder addUploadTimeTaken(long uploadTimeTaken)
        {
            this.uploadTimeTaken = uploadTimeTaken;
            return this;
        }

        public SpeedRecordBuilder addDownloadSpeed(double downloadSpeed)
        {
            this.downloadSpeed = downloadSpeed;
            return this;
        }

        public SpeedRecordBuilder addUploadSpeed(double uploadSpeed)
        {
            this.uploadSpeed = uploadSpeed;
            return this;
        }
        public SpeedRecordBuilder addMode(int mode)
        {
            this.mode = mode;
            return this;
        }

        public SpeedRecordBuilder addMedia(String media)
        {
            this.media = media;
            return this;
        }

        public SpeedRecordBuilder addServerURL(String serverUrl)
        {
            this.serverUrl = serverUrl;
            return this;
        }

        public SpeedRecordBuilder addTestType(int testType)
        {
            this.testType = testType;
            return this;
        }

        public SpeedRecordBuilder addStatusCode(int statusCode)
        {
            this.statusCode = statusCode;
            return this;
        }

        public SpeedRecordBuilder addPacketLoss(int packetLoss)
        {
            this.packetLoss = packetLoss;
            return this;
        }

        public SpeedRecordBuilder addMobileRecord(MobileRecord mobileRecord)
        {
            this.mobileRecord = mobileRecord;
            return this;
        }

        public SpeedRecordBuilder addNetworkRecord(NetworkRecord networkRecord)
        {
            this.networkRecord = networkRecord;
            return this;
        }

        public SpeedRecordBuilder addGeoRecord(GeoRecord geoRecord)
        {
            this.geoRecord = geoRecord;
            return this;
        }
        /**
         * Builds SpeedRecord object
         *
         * @return SpeedRecord
         */
        public SpeedRecord build()
        {
            return new SpeedRecord(this);
        }
    }
}
