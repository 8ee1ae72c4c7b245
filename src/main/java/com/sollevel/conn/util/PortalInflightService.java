/*
 * Both URLs are fixed at construction and either may be null: without a status URL a check reports
 * no response at once, and without an aircraft URL nothing is logged. Every GET goes through
 * sendGetRequest, and httpClient and callback come from InflightService. Every path of
 * checkInFlightServiceStatus calls the callback, so it must be set before a check.
 */
package com.sollevel.conn.util;

import com.sollevel.config.PolicyUrl;
import com.sollevel.l.logging.ConnectionLogger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * In-flight service of the FLT1 portal. The service check is a GET of the portal status
 * (health check) URL; the aircraft connection state is requested and only logged.
 * Requests run on OkHttp's threads and the result is reported through the callback set by
 * setServiceStatusCallback.
 */
class PortalInflightService extends InflightService
{
    private static final String TAG = "PortalInflightService";

    /**
     * Null when not configured; checkInFlightServiceStatus and getRetryInterval both check for
     * that.
     */
    private final PolicyUrl portalStatusUrl;
    private final PolicyUrl aircraftConnStateUrl;

    PortalInflightService(PolicyUrl portalStatusUrl, PolicyUrl aircraftConnStateUrl)
    {
        this.portalStatusUrl = portalStatusUrl;
        this.aircraftConnStateUrl = aircraftConnStateUrl;
    }

    private void sendGetRequest(PolicyUrl policyUrl, Callback responseCallback)
    {
        // The URL string goes to OkHttp as is; OkHttp's builder throws IllegalArgumentException
        // for a URL it cannot parse, and that reaches the caller before any request starts.
        Request.Builder builder = new Request.Builder().url(policyUrl.getUrl());
        // The User-Agent header is set only when the policy has one, so otherwise OkHttp's default
        // agent is sent.
        if (policyUrl.getAgent() != null)
            builder.header("User-Agent", policyUrl.getAgent());
        // enqueue returns at once and the callback runs later on an OkHttp dispatcher thread, so
        // the caller never blocks.
        httpClient.newCall(builder.build()).enqueue(responseCallback);
    }

    /**
     * A health check answered with a successful http status means the service is available, any
     * other status that it is not. Without an answer the result cannot be read: that is reported,
     * then the service is treated as available, as the Gogo service does.
     */
    @Override
    public void checkInFlightServiceStatus()
    {
        if (portalStatusUrl == null) {
            ConnectionLogger.e(TAG, "no portal status url");
            reportNoResponse();
            return;
        }
        sendGetRequest(portalStatusUrl, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                ConnectionLogger.e(TAG, "Portal status check failed: ", e.getMessage());
                reportNoResponse();
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                int status = response.code();
                // The body is never read, so the response is closed right away to free the
                // connection; its code and isSuccessful stay readable after closing.
                response.close();
                ConnectionLogger.i(TAG, "Portal status check returned http status code: ", status);
                // isSuccessful is true for codes 200 to 299: a 204 reports available, while a 302
                // or 503 reports not available.
                callback.onServiceStatus(response.isSuccessful());
            }
        });
    }

    private void reportNoResponse()
    {
        // Listeners get the parse failure first, then the availability result.
        callback.onParseException();
        callback.onServiceStatus(true);
    }

    @Override
    public int getRetryInterval()
    {
        // A missing or non-positive configured interval falls back to 300000 ms, which is five
        // minutes.
        int retryInterval = portalStatusUrl != null ? portalStatusUrl.getRetryInterval() : 0;
        if (retryInterval > 0)
            return retryInterval;

        return 300000;
    }

    @Override
    public void logFlightInformation()
    {
        // Without an aircraft URL no request is sent and nothing is logged.
        if (aircraftConnStateUrl != null) {
            sendGetRequest(aircraftConnStateUrl, new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    ConnectionLogger.e(TAG, "Aircraft connection state check failed: ", e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // The finally closes the response on both branches, and also when reading the
                    // body throws.
                    try {
                        if (response.isSuccessful()) {
                            ConnectionLogger.i(TAG, "Aircraft connection state available!");
                            // string() reads the whole body into memory and can consume it only
                            // once.
                            ConnectionLogger.i(1, TAG, response.body().string());
                        } else {
                            ConnectionLogger.e(TAG, "Aircraft connection state check failed! statusCode = ", response.code());
                        }
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
