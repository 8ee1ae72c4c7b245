/*
 * Carries a captcha stage, plus the page URL for the display stage, to the connection manager. The
 * base status is always 0, so listeners read the CaptchaState rather than the status to learn what
 * happened.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

public class CaptchaNotification extends AuthNotification
{
    public enum CaptchaState
    {
        DisplayCaptcha,
        CloseCaptcha,
        CloseCaptchaLoginFail,
        CaptchaSuccess,
        GatewayReject,
        Timeout
    }

    private CaptchaState captchaState;
    private String       captchaUrl; // For CaptchaState.DisplayCaptcha type

    public CaptchaNotification(CaptchaState s)
    {
        super(0);
        captchaState = s;
    }

    public CaptchaState getCaptchaState()
    {
        return captchaState;
    }

    public String getCaptchaUrl()
    {
        return captchaUrl;
    }

    public void setCaptchaUrl(String u)
    {
        captchaUrl = u;
    }
}
