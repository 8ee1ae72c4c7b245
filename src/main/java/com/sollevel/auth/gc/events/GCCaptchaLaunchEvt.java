package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.payload.GisInfoPayload;
import com.sollevel.auth.gis.events.CaptchaLaunchEvt;
import com.sollevel.auth.gis.message.GisMessage;

/**
 * A CaptchaLaunchEvt carrying the GIS message as its payload.
 */
public class GCCaptchaLaunchEvt extends CaptchaLaunchEvt
{
    public GCCaptchaLaunchEvt(GisMessage gisMessage)
    {
        super(gisMessage.getRedirectionURL());
        // The payload replaces the one set by the parent constructor and keeps the whole GIS
        // message for the launch state.
        payload = new GisInfoPayload(gisMessage);
    }
}
