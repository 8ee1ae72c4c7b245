/*
 * Base for captcha polling states. On entry it zeroes its counters and requests the URL taken from
 * the PollPayload. Accepted 200 and 302 replies go to the subclass's processHttpResponse, and
 * failures are posted as a CaptchaFailureEvt that carries the accumulator. Subclasses call
 * continuePolling again to poll further or follow redirects, and they share pollCount and
 * redirectCount with this class.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.payload.PollPayload;
import com.sollevel.device.AppConstants;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.statemachine.StateMachine;

import java.net.HttpURLConnection;

public abstract class CaptchaPollingState extends GisBaseState
{
    /**
     * Counts requests issued since entry; it is incremented after each send and read through
     * getCaptchaPollCount.
     */
    protected int pollCount;
    /**
     * Reset on entry and recorded with each poll; this class itself never increments it.
     */
    protected int redirectCount = 0;
    
	public CaptchaPollingState(String stateLabel, StateMachine stateMachine)
	{
	    super(stateLabel, stateMachine);
	}
	
    /**
     * An empty URL fails with 17303. Unlike AuthenticateState, this builds the client without a
     * TLS protocol list.
     */
    protected void continuePolling(String url)
    {
        if (StringUtils.isNullOrEmpty(url))
        {
            ConnectionLogger.logDiagInfoEx(label, "Error!!! No captcha polling url");
            notifyCaptchaFailure(17303);
            return;
        }
        
        ConnectionLogger.logDiagInfoEx(label, "Captcha polling url: ", url);
        super.addLeafAccumulator(new LeafAccumulator("GISRedirectCount", String.valueOf(redirectCount)));
        super.addLeafAccumulator(new LeafAccumulator("CapthcaPollURL", url));
        
        HttpClientFactory factory = new HttpClientFactory();
        HttpRequestClient httpClient = factory.getApacheInstance(AppConstants.appName);
        httpClient.sendHttpRequest(url, 0, null, new ResponseHandler()
        {
            @Override
            public void onSuccess(HttpResponse2 httpResponse)
            {
                int httpCode = httpResponse.getResponseCode();
                ConnectionLogger.i(label, "HTTP code returned(captcha polling): ", httpCode);

                if (httpCode != HttpURLConnection.HTTP_OK && httpCode != HttpURLConnection.HTTP_MOVED_TEMP)        // check for redirect (302)
                {
                	ConnectionLogger.e(label, String.format("GIS failure: HTTP code = %d", httpCode));
                	addErrorTrace(String.valueOf(httpResponse.getResponseCode()),httpResponse.getResponseBody());
                    // Negative codes map to 19103; any other status that is not accepted maps to
                    // 17001.
                    notifyCaptchaFailure(httpCode<0? 19103 : 17001);
                	return;
                }
                
                processHttpResponse(httpResponse);
            }

            @Override
            public void onError(HttpResponse2 httpResponse)
            {
                int httpCode = httpResponse.getResponseCode();
                ConnectionLogger.e(label, String.format("Captcha polling error: URL=%s HttpStatusCode=%d", url,httpCode));
                addErrorTrace(String.valueOf(httpCode),httpResponse.getThrowable().getMessage());
                // Code -4 maps to 23420 and every other transport error to 19103.
                notifyCaptchaFailure(httpCode == -4 ? 23420 : 19103);
            }
        });

        // Counted once the request call returns, whether or not the reply later succeeds.
        pollCount++;
        ConnectionLogger.i(label, String.format("Captcha polling URL=%s PollCount=%d", url, pollCount));
    }
    
    protected final int getCaptchaPollCount()
    {
        return pollCount;
    }

    /**
     * Records the code with result "0" and posts a CaptchaFailureEvt with the accumulator
     * attached.
     */
    protected void notifyCaptchaFailure(int errorCode)
    {
        addAuthenticationResult(errorCode, "0");

        CaptchaFailureEvt evt = new CaptchaFailureEvt(errorCode);
        evt.setAccumulator(super.accumulator);
        super.postEvent(evt);
    }    
    
    protected abstract void processHttpResponse(HttpResponse2 httpResponseData);    
        
    @Override
    public void onEnter()
    {
        super.onEnter();
        
        pollCount = 0;
        redirectCount = 0;
        // The payload is cast here and null-checked in startPolling, so a null payload fails there
        // with 17001; any non-null payload must be a PollPayload.
        startPolling((PollPayload)super.getPayload());
    }
    
    protected void startPolling(PollPayload pollPayload)
    {
        if (pollPayload == null)
        {
            ConnectionLogger.e(label, "Failure, null information during captcha polling.");
            notifyCaptchaFailure(17001);
            return;
        }
        
        String pollURL = pollPayload.getPollURL(); 
        continuePolling(pollURL);
    }
}
