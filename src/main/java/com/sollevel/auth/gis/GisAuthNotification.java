/*
 * Carries a GIS connect code to the connection manager, optionally with the credentials used for a
 * failed login and a redirection URL from a successful one. The getters return null until the
 * matching setter has run.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

public class GisAuthNotification extends AuthNotification
{
    private class Credentials
    {
        final String nai;
        final String password;

        Credentials (String n, String p)
        {
            nai      = n;
            password = p;
        }
    }

	private Credentials credentials = null;
    private String      redirectionUrl;  // update URL used for redirection

    public GisAuthNotification(int authStatus)
    {
        super(authStatus);  // connect code
    }

    public String getNAIString()
    {
        return (credentials != null) ? credentials.nai : null;
    }

    public String getPassword()
    {
        return (credentials != null) ? credentials.password : null;
    }

    public String getRedirectionUrl()
    {
    	return redirectionUrl;
    }

    //set creds used for the login
    public void setCreds(String nai, String password)
    {
        // Only the first call stores credentials; later calls leave the first pair in place.
        if (credentials == null)
            credentials = new Credentials(nai, password);
    }

    public void setRedirectionUrl(String url)
    {
    	redirectionUrl = url;
    }

}
