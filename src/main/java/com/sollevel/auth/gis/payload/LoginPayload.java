/*
 * Carries login inputs through the state machine. The originating server, login URL, TLS protocol
 * list and secure-login flag are fixed at construction. The credentials, the dynamic-password flag
 * and the retry flag are filled in later through setters. AuthenticateState reads all of these to
 * validate the login and to build and post the credentials form.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

public class LoginPayload extends Payload
{       
    /**
     * Null until setUserCreds is called; AuthenticateState sends an empty form body if this or the
     * password is null or empty.
     */
    private String username;
    private String password;

    private final String  originatingServer;
    private final String  loginURL;
    private final String  authServer;
    /**
     * Defaults to false; when true, AuthenticateState may re-post once after a quick
     * invalid-credentials reply.
     */
    private boolean       authRetry;
    private boolean       dynPassword;
    private String[]      tlsProtocols;
    private final boolean allowedInSecureLogin;

    public LoginPayload(String originatingServer, String loginURL, String authServer, String[] tlsProtocols, boolean allowedInSecureLogin)
    {
        this.originatingServer = originatingServer;
        this.loginURL          = loginURL;
        this.authServer        = authServer;
        this.tlsProtocols      = tlsProtocols;
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    public boolean getAllowedInSecureLogin()
    {
        return this.allowedInSecureLogin;
    }

    public boolean getAuthRetry()
    {
        return authRetry;
    }

    public String getLoginURL()
    {
        return loginURL;
    }

    public String getOriginatingServer()
    {
        return originatingServer;
    }

    public String getPassword()
    {
        return password;
    }

    public String[] getTLSProtocols()
    {
        return this.tlsProtocols;
    }

    public String getUsername()
    {
        return username;
    }

    public boolean hasDynPassword()
    {
        return dynPassword;
    }

    public void setAuthRetry(boolean authRetry)
    {
        this.authRetry = authRetry;
    }

    /**
     * Sets all three credential fields together, so the dynamic-password flag always matches the
     * credentials it arrived with.
     */
    public void setUserCreds(String username, String password, boolean dynPassword)
    {
        this.username    = username;
        this.password    = password;
        this.dynPassword = dynPassword;
    }
}
