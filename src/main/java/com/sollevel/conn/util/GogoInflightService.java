/*
 * Implements the in-flight service for the GC auth method with two HTTP requests through
 * HttpRequestClient: a service status check (request id 10) and a flight information lookup
 * (request id 11). Both use the query "client=northwind&clientId=<encoded id>". Responses arrive
 * on ServiceHttpRequest's callback, which locks the outer instance and dispatches by request id.
 * Status bodies are parsed as JSON, optionally nested under "Response", and the result goes to the
 * ServiceStatusCallback. setServiceStatusCallback must be called before a status check completes,
 * because handleServiceResponse dereferences statusCallback.
 */
package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.config.ClientSettings;
import com.sollevel.config.PolicyUrl;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-flight service that checks the service status and requests flight information.
 * Both requests carry the client and the device's client id as query parameters.
 */

class GogoInflightService extends InflightService
{
    private PolicyUrl serviceStatusUrl;
    private PolicyUrl flightInfoUrl;
    private final Context context;

    private final static String CLIENT_PARAM = "client";
    private final static String CLIENT_VALUE = "northwind";
    private final static String CLIENTID_PARAM = "clientId";
    /**
     * Set through the overridden setServiceStatusCallback, so this field, not the base class's
     * callback field, receives results.
     */
    private ServiceStatusCallback statusCallback;

    GogoInflightService(PolicyUrl serviceStatusUrl, PolicyUrl flightInformationUrl, Context context)
    {
        this.serviceStatusUrl = serviceStatusUrl;
        this.flightInfoUrl = flightInformationUrl;
        this.context = context;
    }

    /**
     * Each request builds its own client, which follows both HTTP and HTML redirects and does not
     * log response bodies; the client reports back to this object by request id.
     */
    private class ServiceHttpRequest implements HttpCallback
    {
        HttpRequestClient httpClient = null;

        ServiceHttpRequest(String userAgent)
        {
            httpClient = new HttpRequestClient(this, userAgent);
            httpClient.setFollowHttpRedirects(true);
            httpClient.setAllowHtmlRedirect(true);
            httpClient.setLogResponseData(false);
        }

        void sendRequest(String destUrl, int postDataLength, String postData, int requestId)
        {
            ConnectionLogger.info("GogoInflightService", "InflightTest http request id: ", requestId);
            httpClient.sendHttpRequest(destUrl, postDataLength, postData, requestId);
        }

        @Override
        public void httpInterfaceCallback(Request2 request)
        {
            // Locking the outer instance serializes the handling of responses from separate
            // requests.
            synchronized (GogoInflightService.this) {
                int requestId = request.getRequestId();
                int status = httpClient.getStatusCode();
                String responseStr = null;
                switch (requestId) {
                    // The body goes to handleServiceResponse whatever the HTTP status; a non-JSON
                    // or empty body takes the parse-failure path there.
                    case 10:
                        ConnectionLogger.info("GogoInflightService", "Service check returned http status code:",
                                status, "for request id:", requestId);
                        responseStr = httpClient.getResponseData();
                        ConnectionLogger.info("GogoInflightService", "Service status response : ", responseStr);
                        handleServiceResponse(responseStr);
                        break;

                    // Flight info is only logged: the body is logged filtered on success, the
                    // status code on failure.
                    case 11:
                        if (status == 200) {
                            responseStr = httpClient.getResponseData();
                            ConnectionLogger.info("GogoInflightService", "Flight info available!");
                            ConnectionLogger.infoFiltered(1, "GogoInflightService", responseStr);
                        } else {
                            ConnectionLogger.error("GogoInflightService", "Flight info check failed! statusCode = ", status);
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Example: {"Response":{"statusCode":200,"serviceStatus":{"serviceStatus":false}}} reports
     * false. Without a "Response" object, the top-level object is parsed the same way.
     */
    void handleServiceResponse(String jsonResult)
    {
        JSONObject jsonStatus;
        boolean inflightServiceAvailable = true;
        if (!StringUtils.isNullOrEmpty(jsonResult)) {
            try {
                jsonStatus = new JSONObject(jsonResult);

                JSONObject jsonResp = jsonStatus.optJSONObject("Response");
                if (jsonResp != null) {
                    inflightServiceAvailable = parseServiceStatus(jsonResp);
                } else {
                    inflightServiceAvailable = parseServiceStatus(jsonStatus);
                }
                statusCallback.onServiceStatus(inflightServiceAvailable);
                return;
            } catch (JSONException e) {
                ConnectionLogger.error("GogoInflightService", "JSONException:", e.getMessage());
            }
        } else {
            ConnectionLogger.error("GogoInflightService", "empty response");
        }

        // an empty or unparsable response is reported, then the service is treated as available
        statusCallback.onParseException();
        statusCallback.onServiceStatus(inflightServiceAvailable);
    }

    /**
     * Availability defaults to true and only a statusCode of 200 can change it. A missing
     * statusCode or inner serviceStatus makes getInt or getJSONObject throw JSONException, which
     * the caller reports as a parse failure.
     */
    private boolean parseServiceStatus(JSONObject serviceStatusResponse)
            throws JSONException
    {
        boolean inflightServiceAvailable = true;

        int statusCode = serviceStatusResponse.getInt("statusCode");
        if (statusCode == 200) {
            JSONObject jsonObject = serviceStatusResponse.getJSONObject("serviceStatus");
            if (jsonObject != null)
                inflightServiceAvailable = jsonObject.getBoolean("serviceStatus");
        }

        return inflightServiceAvailable;
    }

    @Override
    public int getRetryInterval()
    {
        // Uses the policy URL's interval when it is positive; otherwise it falls back to 300000.
        int retryInterval = serviceStatusUrl.getRetryInterval();
        if (retryInterval > 0)
            return retryInterval;

        return 300000;
    }

    @Override
    public void checkInFlightServiceStatus()
    {
        ServiceHttpRequest request = new ServiceHttpRequest(serviceStatusUrl.getAgent());
        // Request id 10 routes the response to the service status handling in
        // httpInterfaceCallback.
        request.sendRequest(serviceStatusUrl.getUrl() + "?" + buildQueryString(), 0, null, 10);
    }

    @Override
    public void setServiceStatusCallback(ServiceStatusCallback serviceStatusCallback)
    {
        statusCallback = serviceStatusCallback;
    }

    @Override
    public void logFlightInformation()
    {
        // Nothing is sent when no flight info URL was configured.
        if (flightInfoUrl != null) {
            String url = flightInfoUrl.getUrl() + "?" + buildQueryString();
            String agent = flightInfoUrl.getAgent();

            ServiceHttpRequest request = new ServiceHttpRequest(agent);
            request.sendRequest(url, 0, null, 11);
        }
    }

    /**
     * Example: client id "a b" gives "client=northwind&clientId=a+b". If encoding throws,
     * "&clientId=" has already been appended, so the string ends "clientId=".
     */
    private String buildQueryString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(CLIENT_PARAM);
        sb.append("=");
        sb.append(CLIENT_VALUE);
        try {
            ClientSettings cs = ClientSettings.getInstance(context);
            sb.append("&");
            sb.append(CLIENTID_PARAM);
            sb.append("=");
            sb.append(URLEncoder.encode(cs.getClientID(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ConnectionLogger.error("GogoInflightService", e.getMessage());
        }

        return sb.toString();
    }
}
