/*
 * An immutable holder of one check target: the constructor fixes the three strings and the getters
 * only read them. The constructor does no checking, so a null passed in comes back from its
 * getter.
 */
package com.sollevel.device;

/**
 * One Internet check target: the URL to fetch, the text a non-captive response contains, and the
 * user agent to send.
 */
public class AmIOnEntry
{
    private final String url;
    private final String response;
    private final String userAgent;

    public AmIOnEntry(String url, String response, String userAgent)
    {
        this.url = url;
        this.response = response;
        this.userAgent = userAgent;
    }

    public String getUrl()
    {
        return url;
    }

    public String getResponse()
    {
        return response;
    }

    public String getUserAgent()
    {
        return userAgent;
    }
}
