/*
 * Fetches a dialer id over HTTP and passes it to a caller-supplied callback once the id passes a
 * character check. The constructor prepares one reusable request client with a fixed key header
 * and the given content type. getDialerId records the callback and sends the device id; the client
 * later calls httpInterfaceCallback, which reads status and body from that same client and updates
 * the callback's state.
 */
package com.sollevel.config;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;

/**
 * The DialerIdRetriever is used to communicate with the ACA
 * server and retrieve a dialer id.
 *
 */
public class DialerIdRetriever implements HttpCallback
{
    public interface RetrieverCallback
    {
        void setState(ClientSettings.ClientState state);
        ClientSettings.ClientState getState();
        void handleReceivedDialerId(String dialerId);
    }

    /**
     * Set by each getDialerId call, so a later call replaces the target for any response still
     * pending.
     */
    RetrieverCallback callback;

    HttpRequestClient request = null;

    public DialerIdRetriever(String url, String contentType )
    {
        request = new HttpRequestClient(this, url, true);

        // Adding proper Headers
        request.setHeader("X-OM-ACA-Key", "YOUR_ACA_KEY");
        request.setContentType(contentType);
    }

    /**
     * Accepts only ASCII letters, digits, underscore and caret, and rejects null or empty input:
     * "ab_1^" passes, while "ab-1" fails on the hyphen.
     */
    static boolean isValidDialerId(String dialerId)
    {
        if(StringUtils.isNullOrEmpty(dialerId))
        {
            return false;
        }

        String approvedChars = "_^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        for(int i = 0; i < dialerId.length(); i++)
        {
            char theChar = dialerId.charAt(i);
            int indexOfChar = approvedChars.indexOf(theChar);
            if(indexOfChar < 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The callback is stored before sending so the response handler has a target when it fires.
     */
    public void getDialerId(String deviceId, int timeOut, RetrieverCallback callback)
    {
        this.callback = callback;
        request.sendHttpRequest(deviceId, timeOut, null);
    }

    @Override
    public void httpInterfaceCallback( Request2 request2 )
    {
        // Status and body come from the client built in the constructor rather than from the
        // passed request; the lock serializes overlapping responses.
        synchronized (this)
        {
            int responseCode = request.getStatusCode();
            Logger2.info("DialerIdRetriever",
                    new Object[] { "received response code: " + responseCode });

            // Any non-200 status puts the caller back to INIT. A 200 is acted on only while the
            // caller still reports RETRIEVING_CLIENT_ID, so a response arriving in any other state
            // is dropped.
            if (responseCode != 200)
            {
                callback.setState(ClientSettings.ClientState.INIT);
            }
            else if ( callback.getState() == ClientSettings.ClientState.RETRIEVING_CLIENT_ID )
            {
                String retrievedDialerId = request.getResponseData();

                if(isValidDialerId(retrievedDialerId))
                {
                    callback.handleReceivedDialerId(retrievedDialerId);
                }
                else
                {
                    // A rejected id is only logged, and the callback's state is left as it was.
                    Logger2.error("DialerIdRetriever", new Object[] {"invalid dialerid: ", retrievedDialerId});
                }
            }
        }

    }
}
