package com.sollevel.auth.gc.states;

import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.payload.GisInfoPayload;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.statemachine.StateMachine;

public class CaptchaLaunchState extends com.sollevel.auth.gis.state.NamedState
{
    public CaptchaLaunchState(StateMachine parent)
    {
        super("GCCaptchaLaunchState", parent);
    }

    /**
     * Sends event to indicate that it's safe to poll for the Captcha result
     * from the AP, carrying the GIS message from the payload.
     */
    protected void initiateCaptchaPolling()
    {
        // Requires a GisInfoPayload, as produced by GCCaptchaLaunchEvt; the message is passed on
        // so the poll uses its login results URL.
        GisMessage gisInfo = ((GisInfoPayload)getPayload()).getGisInfo();
        GCCaptchaPollEvt captchaPollEvt = new GCCaptchaPollEvt(gisInfo);
        captchaPollEvt.setAccumulator(accumulator);
        super.postEvent(captchaPollEvt);

    }

    @Override
    public void onEnter()
    {
        // Parent entry handling runs first, then the poll event is posted.
        super.onEnter();
        initiateCaptchaPolling();
    }

}
