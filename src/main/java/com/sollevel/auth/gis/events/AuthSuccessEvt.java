/*
 * A state-machine event named "AuthSuccessEvt" that holds a logoff URL, a connect code and a
 * redirection URL, each set at construction and returned by its getter.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthSuccessEvt extends StateMachineEvent {

    /**
     * These fields are package-private, so other classes in this package can read or change them
     * without the getters.
     */
    String logoffURL = "";
    int connectCode = 0;
    String redirectionURL = "";

    public AuthSuccessEvt(String theLogoffURL, int theConnectCode, String theRedirectionURL) {
        super("AuthSuccessEvt");
        logoffURL = theLogoffURL;
        connectCode = theConnectCode;
        redirectionURL = theRedirectionURL;
    }

    public int getConnectCode() {
        return connectCode;
    }

    public String getLogoffURL() {
        return logoffURL;
    }

    public String getRedirectionURL() {
        return redirectionURL;
    }
}
