/*
 * Payload carrying the URL to poll after captcha success, plus the dynPassword flag, false until
 * setHasDynPassword is called; AuthPollState reads the URL to start polling.
 */
package com.sollevel.auth.gc.payload;

import com.sollevel.statemachine.Payload;

public class PollPayload extends Payload
{
    private final String pollURL;
    private boolean dynPassword;

    public PollPayload(String url)
    {
        pollURL = url;
    }

    public String getPollURL()
    {
        return pollURL;
    }

    public boolean hasDynPassword()
    {
        return dynPassword;
    }

    public void setHasDynPassword(boolean value)
    {
        dynPassword = value;
    }
}
