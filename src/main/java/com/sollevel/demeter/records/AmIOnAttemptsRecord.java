/*
 * Captures one connection-check attempt: the URL tried, the HTTP status code and an optional
 * page-source record. getJSONObject writes these as JSON together with the attempt's start and end
 * timestamps. Values are set on the nested builder and copied over by the constructor.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

/**
 * Class for logging AmIOn attempts Record Instances of this class are created
 * by using its Builder
 *
 */
public class AmIOnAttemptsRecord extends Record2
{
    private String url;
    private PageSourceRecord pageSourceRecord;
    private int httpStatusCode;

    public AmIOnAttemptsRecord(AmIOnAttemptsRecordBuilder b)
    {
        super(b);
        url = b.url;
        pageSourceRecord = b.pageSourceRecord;
        httpStatusCode = b.httpStatusCode;
    }

    public static class AmIOnAttemptsRecordBuilder extends Record2.Builder
    {

        private String url;
        private PageSourceRecord pageSourceRecord;
        private int httpStatusCode;

        public AmIOnAttemptsRecordBuilder addUrl(String url)
        {
            this.url = url;
            return this;
        }

        public AmIOnAttemptsRecordBuilder addPageSourceRecord(PageSourceRecord r)
        {
            this.pageSourceRecord = r;
            return this;
        }

        public AmIOnAttemptsRecordBuilder addHttpStatusCode(int hsc)
        {
            this.httpStatusCode = hsc;
            return this;
        }

        public AmIOnAttemptsRecord build()
        {
            return new AmIOnAttemptsRecord(this);
        }

    }

    public JSONObject getJSONObject()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("st", startTimeStamp);
            obj.put("et", endTimeStamp);
            // A null URL becomes an empty string, so "ur" is written on every call.
            obj.put("ur", StringUtils.null2Empty(url));
            // A missing page source is written as an empty string rather than left out, so "pgsrc"
            // is always present but holds either an object or a string.
            obj.put("pgsrc", pageSourceRecord != null ? pageSourceRecord.getJSONObject() : "");
            // The status code is 0 when the builder never set it.
            obj.put("sc", httpStatusCode);
        }
        catch (JSONException e)
        {
            // Errors are logged and the partly filled object is still returned.
            Logger2.error("OM.AmIOnAttemptsRecord", "JSONException:", e.getMessage());
        }

        return obj;

    }
}
