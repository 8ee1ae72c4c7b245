/*
 * Captcha poll payload built from a GIS message: the base gets its login results URL, and the
 * message stays publicly reachable.
 */
package com.sollevel.auth.gc.payload;

import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.payload.CaptchaPollPayload;

public class LoginResultsPayload extends CaptchaPollPayload
{
    public GisMessage gisInfo;

    public LoginResultsPayload(GisMessage info)
    {
        super(info.getLoginResultsURL());
        gisInfo = info;
    }
}
