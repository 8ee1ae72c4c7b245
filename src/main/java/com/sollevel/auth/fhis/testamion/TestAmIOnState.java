/*
 * Checks whether the device is online by fetching a lookup url and searching the response body for
 * any expected entry response. onEnter loads the url, entry list and accumulator from the base
 * state, resets the attempt count and starts the first request with the error code from the
 * entering event's payload. Each response ends in a reported result, in another attempt after a
 * delay, or in a failure report once the attempt limit is reached. reportResult records the
 * outcome and posts a TestAmIOnResultEvt to the state machine.
 */
package com.sollevel.auth.fhis.testamion;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.auth.fhis.payload.ErrorCodePayload;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachine;

import java.util.ArrayList;

public class TestAmIOnState extends FhisBaseState {

    /**
     * Read from the base state on each entry, so it is only valid after onEnter has run.
     */
    private String lookUpUrl;

    private ArrayList<AmIOnEntry> amIOnList;

    private CompositeAccumulator fhisAccumulator;

    /**
     * Counts requests sent since the last entry; both the mismatch limit and the error limit test
     * this one counter.
     */
    private int retryCount;

    public TestAmIOnState(StateMachine stateMachine) {
        this("OM.FHISTestAmIOnState", stateMachine);
    }

    public TestAmIOnState(String name, StateMachine stateMachine) {
        super(name, stateMachine);
    }
    /**
     * Sends one request and decides from the response whether to report or to retry. The errorCode
     * is passed unchanged into every retry, so it selects the reported code for the whole series
     * of attempts.
     */
    private void testAmIOn(final int errorCode)
    {
        ConnectionLogger.info(label, "startTestAmIOn: errorCode = ", errorCode);
        String dummyFlowId = "";

        // Incremented before sending, so the first attempt sees retryCount 1.
        retryCount++;
        HttpClientFactory httpClientFactory = new HttpClientFactory();
        HttpRequestClient httpRequestClient = httpClientFactory.getApacheInstance(dummyFlowId);
        httpRequestClient.setAllowHtmlRedirect(true);
        httpRequestClient.setFollowHttpRedirects(true);
        httpRequestClient.sendHttpRequest(lookUpUrl, 0, null, new ResponseHandler(){
            @Override
            public void onSuccess(HttpResponse2 response) {
                ConnectionLogger.debug(label, "AmIon success");
                String responsebody = response.getResponseBody();
                // A null body or a null entry list ends the attempt with no report and no retry.
                if(responsebody != null)
                {
                    if(amIOnList != null)
                    {
                        // Every entry is compared; a match returns at once, and the mismatch action
                        // runs only after the last entry fails to match.
                        for(int i = 0; i < amIOnList.size(); i++)
                        {
                            AmIOnEntry amiOnEntry = amIOnList.get(i);
                            String amiOnResponse = amiOnEntry.getResponse();
                            if(responsebody.contains(amiOnResponse))
                            {
                                // A match maps the incoming code to a success code, e.g. -1 gives
                                // 22000 and 22201 gives 22200.
                                if(errorCode == -1)
                                {
                                    reportResult(22000);
                                    ConnectionLogger.info(label, "onSuccess - FHIS_LOGIN_SUCCEEDED with " ,22000);
                                    return;
                                }
                                else if(errorCode == 22101)
                                {
                                    reportResult(22100);
                                    ConnectionLogger.info(label, "onSuccess - FHIS_LOGIN_SUCCEEDED with " ,22100);
                                    return;
                                }
                                else if(errorCode == 22201)
                                {
                                    reportResult(22200);
                                    ConnectionLogger.info(label, "onSuccess - FHIS_LOGIN_SUCCEEDED with " ,22200);
                                    return;
                                }
                                else if (errorCode == 22301)
                                {
                                    reportResult(22300);
                                    ConnectionLogger.info(label, "onSuccess - FHIS_LOGIN_SUCCEEDED with " ,22300);
                                    return;
                                }
                                // A match with any other incoming code returns without reporting
                                // or retrying.
                                return;
                            }
                            else
                            {
                                // Only the last entry's mismatch falls through, so a mismatch on
                                // an earlier entry just moves on to the next entry.
                                if(i < amIOnList.size() - 1)
                                {
                                    continue;
                                }
                                ConnectionLogger.debug(label, "onSuccess - responsebody do not match retry");

                                // With six attempts allowed, the sixth mismatch reports failure:
                                // 22005 for an incoming -1, otherwise the incoming code itself.
                                if(retryCount >= 6)
                                {
                                    if(errorCode == -1)
                                    {
                                        reportResult(22005);
                                    }
                                    else
                                    {
                                        reportResult(errorCode);
                                    }
                                }
                                else
                                {
                                    // Another attempt is scheduled instead of looping here, so the
                                    // state returns from the callback and the next request starts
                                    // only after the delay.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            testAmIOn(errorCode);
                                        }
                                    }, 3000);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(HttpResponse2 response) {

                // The same counter is used here, so an error on the second attempt reports
                // failure. For example, a mismatch on attempt 1 followed by an error on attempt 2
                // gives retryCount 2, which is reported and not retried.
                if(retryCount >= 2)
                {
                    ConnectionLogger.debug(label, "AmIon fail");
                    if(errorCode == -1)
                    {
                        reportResult(22005);
                    }
                    else
                    {
                        reportResult(errorCode);
                    }
                }
                else
                {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            testAmIOn(errorCode);
                        }
                    }, 3000);
                }


            }

        }, false, 10);

    }

    /**
     * Records the outcome and posts the result event. The state itself does not leave; any move to
     * another state comes from the posted event.
     */
    private void reportResult(int connectionState)
    {
        int result = 0;
        // The recorded result string is "1" only for 22000 and "0" for every other code, including
        // the other success codes 22100, 22200 and 22300.
        if(connectionState == 22000)
        {
            result = 1;
        }

        addAuthenticationResult(connectionState, String.valueOf(result));
        TestAmIOnResultEvt resultEvt = new TestAmIOnResultEvt(connectionState);
        // The event carries the accumulator loaded at entry, so later handlers add their traces to
        // the same accumulator.
        resultEvt.setAccumulator(fhisAccumulator);
        super.postEvent(resultEvt);

    }
    @Override
    public void onEnter() {

        super.onEnter();

        // Resetting the counter here gives each entry a fresh set of attempts.
        retryCount = 0;

        lookUpUrl = super.getLookUpUrl();

        amIOnList = super.getAmIOnList();

        fhisAccumulator = super.getFhisAccumulator();

        // The entering event must carry an ErrorCodePayload, otherwise this cast throws
        // ClassCastException.
        ErrorCodePayload errorCodePayload = (ErrorCodePayload)getPayload();
        int errorCode = errorCodePayload.getErrorCode();
        testAmIOn(errorCode);
    }
}
