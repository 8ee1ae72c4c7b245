/*
 * Requests an upload ticket for one stored log from the log service and reads the reply.
 * sendTicketRequest serializes a LogTicket with toRequestJson, posts it as JSON through a blocking
 * HttpRequestClient, and turns the status code and body into a TicketResponse through parse.
 * LogTicket also orders and identifies stored logs, and JsonMetaInfo carries the issue details
 * nested inside the request, converting them to and from the JSON form kept in the database.
 */
package com.sollevel.logs;

import android.content.Context;

import com.sollevel.device.AppConstants;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the log service (LogServiceURL) for an upload ticket for one zipped log. The request is a
 * JSON object of the ticket's fields; the reply's status and fields become a TicketResponse.
 */
public class TicketHelper
{
    private static final String LOG_TAG = "OM.TicketHelper";

    private final Context context;

    public TicketHelper(Context context)
    {
        this.context = context;
    }

    /**
     * Sends the ticket request and blocks for the reply. Returns null when there is no URL or no
     * reply; otherwise the HTTP status with whatever fields the reply body carries.
     */
    public TicketResponse sendTicketRequest(LogTicket ticket, String url)
    {
        // Both checks run before any JSON or network work, so a missing url or ticket never sends
        // a request.
        if (ticket == null || StringUtils.isNullOrEmpty(url))
        {
            Logger2.e(LOG_TAG, "No log service url or ticket");
            return null;
        }

        String request;
        try
        {
            // If serialization fails, the call returns null before any request is sent.
            request = ticket.toRequestJson().toString();
        }
        catch (JSONException e)
        {
            Logger2.e(LOG_TAG, "JSONException: ", e.getMessage());
            return null;
        }

        // The callback does nothing because the reply is read from the client's own fields after
        // the blocking call returns.
        HttpRequestClient client = new HttpRequestClient(new HttpCallback()
        {
            public void httpInterfaceCallback(Request2 response)
            {
            }
        }, AppConstants.appName);
        client.setContentType("application/json");
        // request type 1 is a POST; the call blocks until the reply is in
        client.sendHttpRequest(url, 1, request, true, 20);

        // Null means no reply was received. An empty body still yields a TicketResponse that
        // carries only the status code.
        String responseData = client.getResponseData();
        if (responseData == null)
        {
            return null;
        }
        return TicketResponse.parse(client.getStatusCode(), responseData);
    }

    /**
     * One zipped log as the database holds it, plus the device and product fields the uploader
     * stamps on it before asking for a ticket.
     */
    public static class LogTicket implements Comparable<LogTicket>
    {
        /**
         * Together with transactionId, this is the identity used by equals and hashCode; null
         * counts the same as empty.
         */
        public String flow;
        public String transactionId;
        /**
         * ticketId, ticketStatus, zipFileName and the two upload attempt fields are not part of
         * the request JSON. toString prints all of them except lastUploadAttempt.
         */
        public String ticketId;
        public String ticketStatus;
        public String zipFileName;
        /** Epoch milliseconds as stored; the uploader replaces it with a formatted time. */
        public String createdAt;
        public int uploadAttempts;
        public long lastUploadAttempt;
        public String nai;
        public String ssid;
        public String bssid;
        /** 1 for an authentication failure. */
        public int errorType;
        /**
         * Written under the issue key of the request. parseJson yields null for a bad stored
         * value, and toRequestJson then leaves the key out.
         */
        public JsonMetaInfo issue;

        public String installId;
        public String platform;
        public String clientVersion;
        public String productName;
        public String version;
        public String companyId;
        public String profileId;
        public String dialerId;
        public String osVersion;
        public String timeZone;
        public String email;
        public long logDumpSize;

        /**
         * installId is the only field set here; every other field starts null or zero until the
         * caller fills it.
         */
        public LogTicket(Context context)
        {
            installId = DeviceIdentity.getSecuredDeviceId(context);
        }

        JSONObject toRequestJson() throws JSONException
        {
            // org.json drops a key whose value is null, so unset string fields are left out of the
            // request rather than sent as null.
            JSONObject json = new JSONObject();
            json.put("installId", installId);
            json.put("platform", platform);
            json.put("clientVersion", clientVersion);
            json.put("productName", productName);
            json.put("version", version);
            json.put("companyId", companyId);
            json.put("profileId", profileId);
            json.put("dialerId", dialerId);
            json.put("osVersion", osVersion);
            json.put("timeZone", timeZone);
            json.put("email", email);
            json.put("nai", nai);
            json.put("logDumpSize", logDumpSize);
            json.put("createdAt", createdAt);
            json.put("flow", flow);
            json.put("transactionId", transactionId);
            json.put("ssid", ssid);
            json.put("bssid", bssid);
            json.put("errorType", errorType);
            // The issue key is present only when issue details exist.
            if (issue != null)
                json.put("issue", issue.toJson());
            return json;
        }

        /**
         * Oldest first by createdAt, so trimming deletes the oldest logs first.
         */
        @Override
        public int compareTo(LogTicket other)
        {
            // Example: createdAt values "1500" and " 200 " parse to 1500 and 200, so the second
            // ticket sorts first.
            return Long.valueOf(toMillis(createdAt)).compareTo(toMillis(other.createdAt));
        }

        private static long toMillis(String value)
        {
            try
            {
                // Null or non-numeric text, such as a formatted time, parses to 0 and so sorts
                // before any positive createdAt.
                return Long.parseLong(value.trim());
            }
            catch (Exception e)
            {
                return 0;
            }
        }

        /**
         * A log is identified by its flow (table) and transaction id (the table's key).
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (!(o instanceof LogTicket))
                return false;
            LogTicket other = (LogTicket) o;
            // null2Empty makes a null flow or id equal to an empty one, so a ticket whose flow is
            // null matches one whose flow is "".
            return StringUtils.null2Empty(flow).equals(StringUtils.null2Empty(other.flow))
                && StringUtils.null2Empty(transactionId).equals(StringUtils.null2Empty(other.transactionId));
        }

        @Override
        public int hashCode()
        {
            // Built from the same two normalized values as equals, so equal tickets always hash
            // alike; flow "a" with a null id hashes the string "a|".
            return (StringUtils.null2Empty(flow) + "|" + StringUtils.null2Empty(transactionId)).hashCode();
        }

        /**
         * The status line written to failureRecordsInfo.txt.
         */
        @Override
        public String toString()
        {
            return String.format("flow=%s, transactionId=%s, ticketId=%s, ticketStatus=%s, zipFileName=%s, createdAt=%s, "
                    + "uploadAttempts=%d, ssid=%s, bssid=%s, errorType=%d, logDumpSize=%d",
                flow, transactionId, ticketId, ticketStatus, zipFileName, createdAt,
                uploadAttempts, ssid, bssid, errorType, logDumpSize);
        }
    }

    /**
     * The log service's reply. Status 200 means "do not call for dncs seconds", 400/401/404 a
     * refusal; any other status grants a ticket to send the zip (at most fileSize bytes) to
     * logCollectorUrl with the given method and content type.
     */
    public static class TicketResponse
    {
        /**
         * The HTTP status from the client, kept even when the body is missing or malformed.
         */
        public int status;
        public long dncs;
        public long fileSize;
        public String logCollectorUrl;
        public String method;
        public String contentType;
        public String ticketId;

        static TicketResponse parse(int status, String body)
        {
            TicketResponse response = new TicketResponse();
            response.status = status;
            // An empty body skips parsing and leaves the numbers at 0 and every string, method
            // included, null.
            if (!StringUtils.isNullOrEmpty(body))
            {
                try
                {
                    JSONObject json = new JSONObject(body);
                    // optLong gives 0 when the key is absent or not a number, so a reply without
                    // dncs reads as zero seconds.
                    response.dncs = json.optLong("dncs");
                    response.fileSize = json.optLong("fileSize");
                    response.logCollectorUrl = json.optString("logCollectorUrl", null);
                    // Unlike the other strings, a missing method becomes the empty string, not
                    // null.
                    response.method = json.optString("method", "");
                    response.contentType = json.optString("contentType", null);
                    response.ticketId = json.optString("ticketId", null);
                }
                catch (JSONException e)
                {
                    // Only the JSONObject constructor throws here. A malformed body therefore
                    // leaves every field at its default while the status stays set.
                    Logger2.e(LOG_TAG, "JSONException: ", e.getMessage());
                }
            }
            return response;
        }

        @Override
        public String toString()
        {
            return String.format("status=%d, dncs=%d, fileSize=%d, logCollectorUrl=%s, method=%s, contentType=%s, ticketId=%s",
                status, dncs, fileSize, logCollectorUrl, method, contentType, ticketId);
        }
    }

    /**
     * What went wrong in a connection log: its type ("auth" for an authentication issue), session
     * and status code, and the failed login attempts. Stored as JSON in the log database.
     */
    public static class JsonMetaInfo
    {
        public String type = "";
        public String sessionId = "";
        public int connectionStatusCode;
        /**
         * Never null by default; parseJson appends to this list rather than replacing it.
         */
        public List<AuthEntry> authEntries = new ArrayList<AuthEntry>();

        public static class AuthEntry
        {
            public String method;
            public String sessionId;
            public int connectionStatusCode;
        }

        public JSONObject toJson()
        {
            JSONObject json = new JSONObject();
            // A failing put is logged, and the partly filled object is still returned, never null.
            try
            {
                json.put("type", type);
                json.put("sessionId", sessionId);
                json.put("connectionStatusCode", connectionStatusCode);
                JSONArray entries = new JSONArray();
                for (AuthEntry entry : authEntries)
                {
                    JSONObject item = new JSONObject();
                    // org.json drops a null method or sessionId from the item instead of writing
                    // it as null.
                    item.put("method", entry.method);
                    item.put("sessionId", entry.sessionId);
                    item.put("connectionStatusCode", entry.connectionStatusCode);
                    entries.put(item);
                }
                json.put("authEntries", entries);
            }
            catch (JSONException e)
            {
                Logger2.e(LOG_TAG, "JSONException: ", e.getMessage());
            }
            return json;
        }

        /**
         * Null for a missing or malformed value.
         */
        public static JsonMetaInfo parseJson(String jsonString)
        {
            // Null or empty input returns null without logging; only unparsable text is logged.
            if (StringUtils.isNullOrEmpty(jsonString))
                return null;
            try
            {
                JSONObject json = new JSONObject(jsonString);
                JsonMetaInfo info = new JsonMetaInfo();
                // optString without a fallback yields "" for a missing key, which matches the
                // field defaults. The auth entry strings below fall back to null instead.
                info.type = json.optString("type");
                info.sessionId = json.optString("sessionId");
                info.connectionStatusCode = json.optInt("connectionStatusCode");
                JSONArray entries = json.optJSONArray("authEntries");
                if (entries != null)
                {
                    for (int i = 0; i < entries.length(); i++)
                    {
                        // Array elements that are not JSON objects are skipped, so a mixed array
                        // keeps only its object entries.
                        JSONObject item = entries.optJSONObject(i);
                        if (item == null)
                            continue;
                        AuthEntry entry = new AuthEntry();
                        entry.method = item.optString("method", null);
                        entry.sessionId = item.optString("sessionId", null);
                        entry.connectionStatusCode = item.optInt("connectionStatusCode");
                        info.authEntries.add(entry);
                    }
                }
                return info;
            }
            catch (JSONException e)
            {
                Logger2.e(LOG_TAG, "JSONException: ", e.getMessage());
                return null;
            }
        }
    }
}
