/*
 * Holds four measured values (upload speed, download speed, latency, packet loss) and converts
 * them to and from a compact JSON form keyed "up", "ds", "l" and "pl". Writing goes through
 * getResponseJsonObject, which getResponseJsonString wraps; reading goes from parseJson through
 * loadJsonObject. Each path reports failure by logging and returning null, or an empty string for
 * the string writer, rather than throwing.
 */
package com.sollevel.themis;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QoeMetrics
{
    private long downloadSpeed;
    private int latency;
    private int packetLoss;
    private long uploadSpeed;

    /**
     * A null argument yields null, and so does a JSONException while filling the object.
     */
    public static JSONObject getResponseJsonObject(QoeMetrics qoeMetrics)
    {
        if (qoeMetrics == null)
            return null;

        JSONObject jsObject = null;
        try
        {
            jsObject = new JSONObject();
            jsObject.put("up", qoeMetrics.getUploadSpeed());
            jsObject.put("ds", qoeMetrics.getDownloadSpeed());
            jsObject.put("l", qoeMetrics.getLatency());
            jsObject.put("pl", qoeMetrics.getPacketLoss());
        }
        catch (JSONException e)
        {
            Logger2.error("OM.QoE", "Exception occurred : ", e );
            jsObject = null;
        }

        return jsObject;
    }

    /**
     * Returns "" when getResponseJsonObject gives null, so callers get an empty string for both
     * null metrics and a failed build.
     */
    public static String getResponseJsonString(QoeMetrics qoeMetrics)
    {
        String jsonStr = "";
        JSONObject jsObject = getResponseJsonObject(qoeMetrics);
        if (jsObject != null)
            jsonStr = jsObject.toString();
        return jsonStr;
    }

    /**
     * Load up a JSONObject and process the data
     *
     * @param jsonObject
     *            JSON object with the data
     * @return a QoeMetrics object, or null if the object is null, empty or invalid
     */
    public static QoeMetrics loadJsonObject(JSONObject jsonObject)
    {
        if (jsonObject == null)
            return null;

        // An object with no keys is treated like null input, so "{}" yields null rather than a
        // QoeMetrics with every field at 0.
        if (jsonObject.names() == null || jsonObject.names().length() == 0)
        {
            Logger2.info("OM.QoE", "QoE json object is empty, returning null.");
            return null;
        }

        QoeMetrics qoeMetrics = new QoeMetrics();
        try
        {
            // A key that is missing or holds JSON null is skipped and its field keeps the default
            // 0; for example {"up":5} gives upload speed 5 and the other three 0. A value that
            // cannot be read as a number throws JSONException, and the whole result becomes null.
            if (!jsonObject.isNull("up"))
                qoeMetrics.setUploadSpeed(jsonObject.getLong("up"));

            if (!jsonObject.isNull("ds"))
                qoeMetrics.setDownloadSpeed(jsonObject.getLong("ds"));

            if (!jsonObject.isNull("l"))
                qoeMetrics.setLatency(jsonObject.getInt("l"));

            if (!jsonObject.isNull("pl"))
                qoeMetrics.setPacketLoss(jsonObject.getInt("pl"));
        }
        catch (JSONException e)
        {
            Logger2.error("OM.QoE", "Exception occurred : ", e );
            qoeMetrics = null;
        }

        return qoeMetrics;
    }

    /**
     * Returns a QoeMetrics object by taking json string
     *
     * @param json
     *        a JSON string object to process
     */
    public static QoeMetrics parseJson(String json)
    {
        // Null or empty text returns null without parsing; malformed JSON is caught below, logged,
        // and also gives null.
        if (StringUtils.isNullOrEmpty(json))
            return null;

        QoeMetrics qoeMetrics = null;

        try
        {
            // Reads the same keys that getResponseJsonString writes, so the two methods
            // round-trip.
            JSONObject j = new JSONObject(json);
            qoeMetrics = loadJsonObject(j);
        }
        catch (Exception e)
        {
            Logger2.error("OM.QoE", "Exception occurred : ", e );
        }

        return qoeMetrics;
    }

    public long getDownloadSpeed()
    {
        return downloadSpeed;
    }

    public int getLatency()
    {
        return latency;
    }

    public int getPacketLoss()
    {
        return packetLoss;
    }

    public long getUploadSpeed()
    {
        return uploadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed)
    {
        this.downloadSpeed = downloadSpeed;
    }

    public void setLatency(int latency)
    {
        this.latency = latency;
    }

    public void setPacketLoss(int packetLoss)
    {
        this.packetLoss = packetLoss;
    }

    public void setUploadSpeed(long uploadSpeed)
    {
        this.uploadSpeed = uploadSpeed;
    }

}
