/*
 * Authentication polling state: on entry it resets the parent state, takes the poll URL from the
 * PollPayload and hands it to the parent's polling. A missing payload reports 17001 and a timeout
 * reports 17102, both as authentication failures.
 */
package com.sollevel.auth.gc.states;

import com.sollevel.auth.gc.payload.PollPayload;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachine;

public class AuthPollState extends com.sollevel.auth.gis.state.AuthenticateState
{
    public AuthPollState(StateMachine parent)
    {
        super("GCAuthPollState", parent);
    }

    @Override
    protected void notifyAuthFailure(int errorCode)
    {
        // Every authentication failure, including those raised by the parent, first posts an event
        // closing the captcha in the login-fail state.
        super.postEvent(new CloseCaptchaEvent(CaptchaNotification.CaptchaState.CloseCaptchaLoginFail));
        super.notifyAuthFailure(errorCode);
    }

    @Override
    public void onEnter()
    {
        super.reset();
        startPolling();
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        ConnectionLogger.error(label, "GIS athentication timeout occurred!");
        notifyAuthFailure(17102);
    }

    /**
     * Starts polling the URL carried by the payload.
     */
    protected void startPolling()
    {
        pollingStarted = true;
        PollPayload pp = (PollPayload)getPayload();
        if (pp == null)
        {
            ConnectionLogger.error(label, "Failure, null payload during authentication polling.");
            notifyAuthFailure(17001);
            return;
        }
        pollURL = pp.getPollURL();
        super.continuePolling(pollURL);
    }

  }
