/*
 * Poll payload built from a pre-login message's results URL. It also keeps the message, so it can
 * expose both the results URL and the retry limit read from it.
 */
package com.sollevel.auth.cg.payload;

import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.payload.PollPayload;

public class CGResultsPayload extends PollPayload{
    private final PreLoginMessage cgMessage;
    
    public CGResultsPayload(final PreLoginMessage msg) {
        super(msg.getPreLoginResultsURL());
        cgMessage = msg;
    }
   
    public String getPreLoginResultsURL() {
        return cgMessage == null ? null :  cgMessage.getPreLoginResultsURL(); 
    }

    public int getPreLoginRetryLimit() {
        return cgMessage == null ? 0 :  cgMessage.getPreLoginRetryLimit();
    }
}
