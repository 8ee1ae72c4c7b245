/*
 * Polls the access point for the captcha result: each HTTP response is parsed into a captcha
 * message, or failing that a redirect is followed. A validated captcha posts a success event
 * carrying the latest login results URL, while a retry or unrecognised code keeps polling that
 * URL. Polling stops with a captcha failure after 60 polls, more than 15 retry codes, more than 6
 * redirects, a missing redirect URL, codes 102 or 255, or a state timeout. retryCount is reset on
 * entry; currentURL is not.
 */
package com.sollevel.auth.gc.states;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gis.message.CaptchaMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.device.StringUtils;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachine;

public class CaptchaPollingState extends com.sollevel.auth.gis.state.CaptchaPollingState
{
    /**
     * Retry codes seen since entry; the sixteenth one ends polling with a failure.
     */
    protected int retryCount;
    /**
     * URL polled next, replaced by each non-null login results URL or redirect URL; it is not
     * reset on entry.
     */
    protected String currentURL;

    /**
     * Response codes of a type-140 message; as final fields with constant initialisers they can
     * serve as switch case labels.
     */
    protected final int successCode = 50;
    protected final int retryCode = 100;
    

    public CaptchaPollingState(StateMachine p)
    {
        super("GCCaptchaPollingState", p);
    }
    
    @Override
    protected void continuePolling(String url)
    {
        // Checked before every poll, so retries, unknown codes and redirects all stop at 60 polls
        // with code 20002.
        if (super.getCaptchaPollCount() >= 60)
        {
            ConnectionLogger.logDiagInfoEx(label, "Captcha timed-out");
            notifyCaptchaFailure(20002);
            return;
        }
        super.continuePolling(url);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Reset after the parent's entry handling so each visit allows a fresh 15 retries.
        retryCount = 0;
    }

    /**
     * Reports a captcha failure when the state times out.
     */
    @Override
    public void onTimeout()
    {
        super.onTimeout();
        ConnectionLogger.info(label, "Captcha timeout");
        notifyCaptchaFailure(20004);
    }

    protected void processGCInfo(CaptchaMessage captchaMessage )
    {
        ConnectionLogger.info(label, captchaMessage.toString());
        addLeafAccumulator(new LeafAccumulator("GISMessage", captchaMessage.toString()));
        int messageType = captchaMessage.getCaptchaMessageType();
        int responseCode = captchaMessage.getCaptchaResponseCode();

        boolean captchaValidated = false;

        // Only type 140 carries a captcha result; other types are logged and polling simply
        // continues.
        if( messageType == 140 )
        {
            switch( responseCode )
            {
                case successCode:
                    captchaValidated = true;
                    ConnectionLogger.logDiagInfoEx(label, "Captcha validation successful, will proceed with authentication polling.");
                    break;
                    
                case retryCode:
                    // Example: the sixteenth retry code makes retryCount 16, which exceeds 15, so
                    // the failure 20003 is reported instead of another poll.
                    retryCount++;
                    ConnectionLogger.logDiagInfoEx(label, "Captcha Failed. Retry Count = " + retryCount);
                    if(retryCount > 15 )
                    {
                        ConnectionLogger.logDiagInfoEx(label, "Max number of captcha attempts exceeded");
                        notifyCaptchaFailure(20003);
                        return;
                    }
                    break;
                // Codes 102 and 255 map to failures 17102 and 17255 and stop polling at once.
                case 102:
                    ConnectionLogger.error(label, String.format("Capthca failed with response code: %d", responseCode));
                    notifyCaptchaFailure(17102);
                    return;

                case 255:
                    ConnectionLogger.error(label, String.format("Capthca failed with response code: %d", responseCode));
                    notifyCaptchaFailure(17255);
                    return;

                default:
                    ConnectionLogger.info(label,
                            String.format("captcha polling: got responseCode=%d", responseCode));
            }
        }
        else
        {
            ConnectionLogger.info(label,
                    String.format("captcha polling: got messageType=%d responseCode=%d",
                                    messageType, responseCode));
        }

        // Application server requests a delay if it is too busy
        super.handleDelay(captchaMessage.getDelay(), 4);

        // A message without a login results URL keeps the previous currentURL, so the last known
        // URL is polled again.
        if (captchaMessage.getLoginResultsURL() != null )
            currentURL = captchaMessage.getLoginResultsURL();
        // Success posts the event instead of polling; its PollPayload carries currentURL as the
        // poll URL.
        if( captchaValidated )
        {
            GCCaptchaSuccessEvt successEvt = new GCCaptchaSuccessEvt(currentURL);
            successEvt.setAccumulator(accumulator);
            super.postEvent(successEvt);
        }
        else
        {
            continuePolling(currentURL);
        }
    }
    
    @Override
    protected void processHttpResponse(HttpResponse2 httpResponse)
    {
        // We may get nothing on poll resulting in a timeout
        // or infinite recovery loop, so the number of polls is limited.
        if (pollCount >= 60)
        {
            ConnectionLogger.logDiagInfoEx(label, "captcha poll timeout");
            super.notifyCaptchaFailure(20002);
            return;
        }

        String response = httpResponse.getResponseBody();
        ConnectionLogger.logDiagInfo(label, "AP/Gateway response: ", response, "\n");

        GisUtil gisUtil = new GisUtil(label);
        CaptchaMessage captchaMessage = gisUtil.getGCInfo(response);

        // No captcha tags: the response is treated as a redirect and counted, so the seventh one
        // fails with 17502.
        if( captchaMessage == null)
        {
            redirectCount++;
            // If we have exceeded the redirect limit we must notify
            // the parent state with an error code.
            if (redirectCount > 6)
            {
                ConnectionLogger.logDiagInfo(label,"GIS failure, redirect count exceeded while polling for Captcha result!!!");
                notifyCaptchaFailure(17502);
                return;
            }
            ConnectionLogger.info(label,"GIS/Captcha lookup tags not found, looking for redirect URL");
            String redirectURL = gisUtil.getRedirectURL( httpResponse);
            // A redirect without a usable URL is a protocol error reported as 17302.
            if (StringUtils.isNullOrEmpty(redirectURL))
            {
                ConnectionLogger.logDiagInfoEx(label,"Protocol error, no redirect or metarefresh URL found");
                notifyCaptchaFailure(17302);
                return;
            }
            // The redirect target becomes currentURL, so later polls follow it until a login
            // results URL replaces it.
            currentURL = redirectURL;
            continuePolling(currentURL);
            return;
        }
        // A parsed message goes to processGCInfo, which chooses between success, failure and
        // another poll.
        processGCInfo(captchaMessage);
    }
}
