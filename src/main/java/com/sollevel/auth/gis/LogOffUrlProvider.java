/*
 * Extends AuthController with a getter for the logoff URL, which GisAuthenticator saves from the
 * last successful login.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthController;

public interface LogOffUrlProvider extends AuthController
{
    public String getLogOffURL();
}
