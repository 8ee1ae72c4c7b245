/*
 * Sends the GIS logout request and reports completion to the state machine. On entry it reads the
 * logout URL and TLS protocols from the payload and issues one HTTP request. A 200 or 302 body is
 * then parsed for GIS tags, and their response code is logged. Every outcome handled here ends by
 * posting a LogoffDoneEvt that carries the accumulators. That includes a missing payload, an empty
 * URL, an HTTP error and an unparsable body, so a failed logout still completes.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.payload.LogoutPayload;
import com.sollevel.device.AppConstants;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachine;

import java.net.HttpURLConnection;

public class LoggingOutState extends GisBaseState
{
    public LoggingOutState(StateMachine sm)
    {
        super("LoggingOutState", sm);
    }

    /**
     * Attaches the state's accumulators to the event so that the logout trace gathered here
     * travels with it.
     */
    void postLogoffDone()
    {
        LogoffDoneEvt evt = new LogoffDoneEvt();
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    void handleGisResponse(GisMessage msg)
    {
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", msg.toString()));
        ConnectionLogger.info(label, String.format("received: %s", msg.toString()));
        int gisCode = msg.getResponseCode();

        // Only code 150 counts as success, but both branches only log, and the result does not
        // change which event is posted.
        switch (gisCode) {
            case 150:
                ConnectionLogger.info(label, "Logout success");
                break;

            default:
                ConnectionLogger.info(label, String.format("got GIS response code: %d",gisCode));
                ConnectionLogger.logDiagInfoEx(label, String.format("GIS logout failed. unkown error %d", gisCode));
                break;
        }

        postLogoffDone();
    }

    void handleApResponse(HttpResponse2 response)
    {
        String content = response.getResponseBody();
        ConnectionLogger.logDiagInfo(label, "AP/Gateway response: ", content, "\n");
        GisUtil gisUtil = new GisUtil(label);
        GisMessage msg = gisUtil.getGISInfo(content);

        // A body without GIS logout tags still completes the logout rather than failing it.
        if (msg == null) {
            ConnectionLogger.info(label, "Protocol error. GIS logout tags not found");
            postLogoffDone();
            return;
        }

        handleGisResponse(msg);
    }

    void sendLogoutRequest(final String url, String[] tlsProtocols)
    {
        // With no URL there is nothing to call, so the logout is reported done straight away.
        if (StringUtils.isNullOrEmpty(url)) {
            ConnectionLogger.error(label, "No GIS logout URL, sending GIS LogOff Success");
            postLogoffDone();
            return;
        }

        super.addLeafAccumulator(new LeafAccumulator("LogoutURL", url));
        HttpClientFactory httpFactory = new HttpClientFactory();
        final HttpRequestClient httpClient = httpFactory.getApacheInstance(AppConstants.appName, tlsProtocols);
        httpClient.setConnectTimeout(4 * 1000);
        httpClient.setReadTimeout(4 * 1000);

        // send GIS logout request
        httpClient.sendHttpRequest(url, 0, null, new ResponseHandler() {
            @Override
            public void onSuccess(HttpResponse2 response) {
                int code = response.getResponseCode();

                ConnectionLogger.info(label, "HTTP code returned(logoff state): ", code);

                // A 302 is not followed, and its body is parsed for GIS tags in the same way as a
                // 200.
                if ((code == HttpURLConnection.HTTP_OK) || (code == HttpURLConnection.HTTP_MOVED_TEMP)){
                    handleApResponse(response);
                } else {
                    ConnectionLogger.error(label, String.format("GIS logout failure: HTTP code = %d", code));
                    // Other statuses record the status and the response body as an error trace
                    // before completing.
                    addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                    postLogoffDone();
                }
            }

            @Override
            public void onError(HttpResponse2 response) {
                ConnectionLogger.error(label, String.format("Http error. Code = %d", response.getResponseCode()));
                // Transport errors record the throwable's message as the detail in place of a
                // body.
                addErrorTrace(String.valueOf(response.getResponseCode()), response.getThrowable().getMessage());
                postLogoffDone();
            }
        });

    }
    
    @Override
    public void onEnter()
    {
        // The payload is expected to be a LogoutPayload, and a null one skips the request and
        // completes at once.
        LogoutPayload payload = (LogoutPayload)super.getPayload();
        if (payload == null) {
            ConnectionLogger.error(label, "logout payload is null, posting logut success");
            postLogoffDone();
            return;
        }

        sendLogoutRequest(payload.getLogoutUrl(), payload.getTLSProtocols());
    }
}
