/*
 * Handles the gateway reply during lookup. If the body parses as a captcha pre-login message, the
 * message is recorded and examined; otherwise the base LookupState handles the response. Message
 * type 200 with response code 201 posts a CGCaptchaLaunchEvt carrying the message and the shared
 * accumulator. Any other message type reports lookup failure with reason 20001.
 */
package com.sollevel.auth.cg.captcha;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.state.LookupState;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.StateMachine;

public class CGLookupState extends LookupState {

    public CGLookupState(StateMachine machine) {
        super("CGLookupState", machine);
    }

    protected void processCGMessage(final PreLoginMessage preLoginMsg) {
        ConnectionLogger.i(label, String.format("Parsed info: %s", preLoginMsg.toString()));
        // The message and its pre-login URL are recorded before the type check, so they reach the
        // accumulator even when the lookup then fails.
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", preLoginMsg.toString()));
        super.addLeafAccumulator(new LeafAccumulator("CaptchaURL", preLoginMsg.getPreLoginUrl()));
        // retrieve the messageType and the responseCode
        final int msgType = preLoginMsg.getMessageType();
        final int respCode = preLoginMsg.getResponseCode();

        int reason;
        // Type 200 with any code other than 201 returns without posting an event and without
        // reporting failure.
        if (msgType == 200) {
            if (respCode == 201) {
                final CGCaptchaLaunchEvt evt = new CGCaptchaLaunchEvt(preLoginMsg);
                evt.setAccumulator(super.accumulator);   
                super.postEvent(evt);
            }
            return;
        } else {
            // any other message type is treated as an error
            reason = 20001;
            ConnectionLogger.e(label, "encountered unhandled messageType= ", msgType, " and responseCode=", respCode);
        }
        notifyLookupFailure(reason);           
    }
    
    @Override
    protected void processHttpResponse(final HttpResponse2 resp) {
        final String data = resp.getResponseBody();
        ConnectionLogger.logDiagInfo(label, "AP/Gateway response: ", data, "\n");
        // The body is logged twice, once as diagnostic info and once at info level.
        ConnectionLogger.i(label, String.format("AP/Gateway response: %s", data));
        final GisUtil gisMessageUtil = new GisUtil(label);
        final PreLoginMessage preLoginMessage = gisMessageUtil.getCGInfo(data);
        // getCGInfo returns null when there are no captcha tags, and the response then goes
        // unchanged to the base class.
        if(preLoginMessage != null) {
            processCGMessage(preLoginMessage);
        } else {
            // not a CG captcha response
            super.processHttpResponse(resp);
        }        
    }
}
