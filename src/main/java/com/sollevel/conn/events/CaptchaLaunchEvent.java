/*
 * Forwards an already built AuthInfoEvent unchanged as the payload of an event named
 * CaptchaLaunchEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.AuthInfoEvent;

public class CaptchaLaunchEvent extends ConnectivityEvent {
    public CaptchaLaunchEvent(AuthInfoEvent authInfoEvent) {
        super("CaptchaLaunchEvent");
        payload = authInfoEvent;
    }
}
