/*
 * Captcha poll event whose payload wraps the GIS message, handing its login results URL to the
 * poll payload base.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.payload.LoginResultsPayload;
import com.sollevel.auth.gis.events.CaptchaPollEvt;
import com.sollevel.auth.gis.message.GisMessage;

public class GCCaptchaPollEvt extends CaptchaPollEvt
{
    public GCCaptchaPollEvt(GisMessage gisMessage)
    {
        super("GCCaptchaPollEvt");
        payload = new LoginResultsPayload(gisMessage);
    }

}
