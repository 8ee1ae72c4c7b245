/*
 * Captcha payload keeping the whole GIS message; the base receives its redirection URL, and the
 * launch state later reads the message back.
 */
package com.sollevel.auth.gc.payload;

import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.payload.CaptchaPayload;

public class GisInfoPayload extends CaptchaPayload
{
    final GisMessage gisInfo;

    public GisInfoPayload(GisMessage info)
    {
        super(info.getRedirectionURL());
        gisInfo = info;
    }

    public GisMessage getGisInfo()
    {
        return gisInfo;
    }

}
