/*
 * Immutable payload that carries a logout URL and a TLS protocol list, both fixed at construction;
 * the array is stored and returned as the same reference.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

public class LogoutPayload extends Payload
{
    private final String logoutURL;
    private final String[] tlsProtocols;
    
    public LogoutPayload(String logoutURL, String[] tlsProtocols)
    {
        this.logoutURL = logoutURL;
        this.tlsProtocols = tlsProtocols;
    }
    
    public String getLogoutUrl()
    {
        return logoutURL;
    }

    public String[] getTLSProtocols()
    {
        return this.tlsProtocols;
    }
}
