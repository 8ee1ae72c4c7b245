/*
 * Immutable state-machine payload that carries a single captcha URL, set at construction and read
 * through its getter.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

public class CaptchaPayload extends Payload
{
    private final String captchaURL;

    public CaptchaPayload(String captchaURL)
    {
        this.captchaURL = captchaURL;
    }

    public String getCaptchaURL()
    {
        return captchaURL;
    }
}
