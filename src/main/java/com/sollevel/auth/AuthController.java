/*
 * Declares an authentication controller's contract: initialize and uninitialize, login from an
 * AmIOnResponse, logoff by session id, and setters for TLS protocols, timeout, user credentials,
 * retry, secure-login permission and a CompositeAccumulator.
 */
package com.sollevel.auth;

import com.sollevel.accumulator.CompositeAccumulator;

/**
 * @interface com.sollevel.auth.AuthController
 */
public interface AuthController
{
    public void initialize();

    public void uninitialize();

    public void login(AmIOnResponse amIOnResponse);

    public void logoff(String sessionId);

    public void setTLSProtocols(String[] protocols);

    public void setAuthTimeout(int timeout);

    public void setUserCreds(String prefix, String username, boolean retry);

    public void setAuthRetryEnabled(boolean enable);

    public void setAllowedInSecureLogin(boolean allowed);

    public void setAccumulator(CompositeAccumulator accumulator);
}
