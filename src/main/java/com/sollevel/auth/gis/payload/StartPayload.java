/*
 * Carries the starting input of a login flow, which is either a captured HTTP response or only a
 * start URL. The constructor used decides which of the two is set, and the other stays null. Both
 * constructors also store a response string, a TLS protocol list and the secure-login flag.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.Payload;

public class StartPayload extends Payload
{
    /**
     * Set only by the first constructor, so it is null when the payload was built from a start
     * URL.
     */
    private HttpResponse2 httpResponseData;
    private final String  amIOnresponse;
    /**
     * Set only by the second constructor, so getStartUrl returns null for payloads built from an
     * HTTP response.
     */
    private String        startURL;
    private String[]      tlsProtocols;
    private final boolean allowedInSecureLogin;
    
    public StartPayload (HttpResponse2 httpResponseData, String amIOnresponse, String[] tlsProtocols, boolean allowedInSecureLogin)
    {
        this.httpResponseData = httpResponseData;
        this.amIOnresponse    = amIOnresponse;
        this.tlsProtocols      = tlsProtocols;
        this.allowedInSecureLogin = allowedInSecureLogin;
    }
    
    /**
     * Used when only the start URL is known, so getHttpResponseData returns null.
     */
    public StartPayload (String startURL, String amIOnresponse, String[] tlsProtocols, boolean allowedInSecureLogin)
    {
        this.startURL      = startURL;
        this.amIOnresponse = amIOnresponse;
        this.tlsProtocols  = tlsProtocols;
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    public boolean getAllowedInSecureLogin()
    {
        return this.allowedInSecureLogin;
    }

    public String getAmIOnresponse()
    {
        return amIOnresponse;
    }
    
    public HttpResponse2 getHttpResponseData()
    {
        return httpResponseData;
    }
    
    public String getStartUrl()
    {
        return startURL;
    }

    public String[] getTLSProtocols()
    {
        return this.tlsProtocols;
    }
}
