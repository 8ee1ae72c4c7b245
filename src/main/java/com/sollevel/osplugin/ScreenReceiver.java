/*
 * Reports screen state as an OMScreenEvent whose flag is true for on and false for off, after the
 * base receiver's handling.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.device.Logger2;
import com.sollevel.events.OMScreenEvent;

/**
 * The ScreenReceiver class turns the OS screen on/off broadcasts
 * into OMScreenEvent.
 */
class ScreenReceiver extends OSEventReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// Any action other than the two screen actions, and a null intent or action, sends
				// no event.
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					Logger2.debug("OM.OSEventReceiver", "screen on");
					broadcastEvent(new OMScreenEvent(true));
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					Logger2.debug("OM.OSEventReceiver", "screen off");
					broadcastEvent(new OMScreenEvent(false));
				}
			}
		}
	}
}
