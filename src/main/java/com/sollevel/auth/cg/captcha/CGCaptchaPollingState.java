/*
 * Polls a gateway for the outcome of a captcha login and turns each reply into another poll, a
 * success event or a failure notification with a reason code. startPolling must run first, because
 * it stores the retry limit and results URL that later replies use. Each HTTP response goes to
 * processHttpResponse, which parses a pre-login message. If none is found, it follows a redirect
 * URL and counts the redirect; otherwise it hands the message to processCaptchaInfo, which
 * branches on message type and response code. The inherited redirectCount bounds redirects, and
 * captchaRedirectCount bounds code-50 replies until resetRedirectCount clears it.
 */
package com.sollevel.auth.cg.captcha;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.cg.payload.CGResultsPayload;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.payload.PollPayload;
import com.sollevel.auth.gis.state.CaptchaPollingState;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.StateMachine;

public class CGCaptchaPollingState extends CaptchaPollingState {

    /**
     * Compared against the message's own retry count; it is 0 until startPolling copies it from
     * the payload.
     */
    int retryLimit;
    String resultsUrl;
    /**
     * startPolling leaves this count alone, so without resetRedirectCount, code-50 replies from an
     * earlier login still count toward the limit.
     */
    int captchaRedirectCount= 0;
    
    public CGCaptchaPollingState(StateMachine machine) {
        super("CGCaptchaPollingState", machine);
    }

    /**
     * Starts a fresh count of captcha redirects, for a new login.
     */
    public void resetRedirectCount() {
        captchaRedirectCount = 0;
    }

    /**
     * Called from processHttpResponse 
     * @param preLoginMsg - the pre-login message
     */
    void processCaptchaInfo(PreLoginMessage preLoginMsg) {
        ConnectionLogger.logDiagInfoEx(label, "processCaptchaInfo: " + preLoginMsg.toString());
        
        // The message is recorded before any branching, so the accumulator keeps every reply,
        // failed ones included.
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", preLoginMsg.toString()));
        // retrieve the messageType and the responseCode
        int msgType = preLoginMsg.getMessageType();
        int respCode = preLoginMsg.getResponseCode();

        // Every path that notifies a failure either sets this or passes a literal code, so -1 is
        // never reported.
        int reason = -1;

        if (msgType == 201) {                
            if (respCode == 102) {
                // timed out, no further polling
                ConnectionLogger.logDiagInfoEx(label, "Captcha Failed: received SERVER_TIMEOUT (201) as response code");   
                reason = 17102;
                notifyCaptchaFailure(reason);
                return;
            } else if (respCode == 100) {   
                    ConnectionLogger.logDiagInfoEx(label, "Captcha!!! Login Failed");
                    notifyCaptchaFailure(20001);
                    return;
            } else if (respCode == 50) {
                // do the polling again, up to three redirects
                if( ++captchaRedirectCount > 3) {
                    // Because of the pre-increment, the fourth code-50 reply lands here (count 4 >
                    // 3). This branch has no return, so it falls through to the generic 20001
                    // failure at the end of the method.
                    ConnectionLogger.logDiagInfoEx(label, "Exceeded captcha redirects");
                    super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Exceeded captcha redirects, maybe due to malfunctioned gateway response"));
                } else {
                    // The success event carries the accumulator, so the diagnostics gathered so
                    // far travel with it.
                    CaptchaSuccessEvt evt = new CaptchaSuccessEvt();
                    evt.setAccumulator(super.accumulator);
                    super.postEvent(evt);
                    return;
                }
            } else if (respCode == 105) {
                ConnectionLogger.logDiagInfoEx(label, "Captcha Failed: Server Disabled response code (105)");
                reason = 17105;
                notifyCaptchaFailure(reason);
                return;
                
            } else if (respCode == 201) {
                // captcha not yet complete, wait and then retry if under the retry limit
                // and the polling did not timeout
                handleDelay(preLoginMsg.getDelay(), 4);
                ConnectionLogger.logDiagInfoEx(label, "Captcha Authentication: Pending");
                ConnectionLogger.logDiagInfoEx(label, "Retry Count = " + preLoginMsg.getPreLoginRetryCount());

                // The limit is inclusive: with a limit of 5, a reply reporting retry count 5 fails
                // with reason 20003.
                if (preLoginMsg.getPreLoginRetryCount() >= retryLimit) {
                    // failed
                    ConnectionLogger.logDiagInfoEx(label, "Exceeded captcha max retry limit");
                    // A poll count of 1 means the very first reply already reached the limit.
                    if(super.getCaptchaPollCount()==1){
                        ConnectionLogger.logDiagInfoEx(label, "gateway has rejected the login attempt");
                    }
                    super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Exceeded captcha max retry limit"));
                    reason = 20003;
                    
                } else {
                    // Below 60 polls, a count of 0 returns with neither a poll nor a failure, and
                    // any other count polls resultsUrl again. At 60 or more, the login fails with
                    // 20002.
                    if (super.getCaptchaPollCount() < 60) {
                        if (super.getCaptchaPollCount() != 0) {
                            super.continuePolling(resultsUrl);
                            return; // no failure notification
                        }
                        return;
                    } else { 
                        // failed
                        ConnectionLogger.logDiagInfoEx(label, "Captcha timed-out");
                        super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Captcha timed-out"));
                        reason = 20002;
                      
                    }
                }
                // Reached only from the two failing branches above, with reason 20003 or 20002.
                notifyCaptchaFailure(reason);
                return;
            } else {
                // unhandled response code, treat this as an error
                ConnectionLogger.logDiagInfoEx(label, "Captcha Failed: unhandled reponseCode", respCode);
            }
        } else {
            ConnectionLogger.logDiagInfoEx(label, "Captcha Failed: unhandled messageType= ", msgType, " reponseCode=", respCode);
        }
        
        // Catches unhandled response codes, unhandled message types and the exceeded code-50
        // limit.
        notifyCaptchaFailure(20001);
        
    }
  
    @Override
    public void onTimeout() {
        // The parent's timeout handling runs first, then the same 20002 reason as the poll-count
        // time-out.
        super.onTimeout();
        ConnectionLogger.i(label, "Timeout during captcha polling state");
        notifyCaptchaFailure(20002);
    }
    
    @Override
    protected void processHttpResponse(HttpResponse2 resp) {
        String data = resp.getResponseBody();
        ConnectionLogger.logDiagInfo(label, "AP/Gateway response: ", data, "\n");
        GisUtil gisMessageUtil = new GisUtil(label);
        PreLoginMessage preLoginMessage = gisMessageUtil.getCGInfo(data);
        // A null message means the body held no captcha info, so a redirect is tried instead.
        if (preLoginMessage == null) {
            int reason;
            // redirectCount comes from the parent and is pre-incremented, so the seventh reply
            // without captcha tags fails with 17502.
            if (++redirectCount > 6) { // we have recursively redirected beyond 6
                ConnectionLogger.logDiagInfo(label, "GIS failure, redirect count exceeded while polling for Captcha result!!!");
                reason = 17502;
                notifyCaptchaFailure(reason);
            } else {
                // no captcha tags found
                ConnectionLogger.i(label, "Captcha tags not found, looking for redirect/metarefresh URL");
                String url = gisMessageUtil.getRedirectURL(resp);                
                if (!StringUtils.isNullOrEmpty(url)) {
                    // redirect or meta refresh URL found, continue polling on the URL
                    continuePolling(url);
                    return;
                } else {
                    // no valid URL to continue on, so report and exit
                    ConnectionLogger.i(label, "Protocol error, no redirect or metarefresh URL found");
                    reason = 17001;
                    notifyCaptchaFailure(reason);
                }
            }

        } else {
            // the response contains CG captcha info, process it
            processCaptchaInfo(preLoginMessage);
        }
    }
    
    @Override
    protected void startPolling(PollPayload p) {
        // The cast requires a CGResultsPayload; any other PollPayload throws ClassCastException.
        CGResultsPayload pollPayload = (CGResultsPayload)p;
        retryLimit = pollPayload.getPreLoginRetryLimit();
        resultsUrl = pollPayload.getPreLoginResultsURL();
        // Both fields are set before the parent starts polling, so replies to the first poll
        // already see them.
        super.startPolling(p);
    } 
}
