/*
 * Adds only its own type to PollPayload and passes the URL straight up.
 */
package com.sollevel.auth.gis.payload;

/**
 * Poll payload for the captcha polling states; the URL to poll is the captcha results URL.
 */
public class CaptchaPollPayload extends PollPayload
{
    public CaptchaPollPayload(String pollURL)
    {
        super(pollURL);
    }
}
