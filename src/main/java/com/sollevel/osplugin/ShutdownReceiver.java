/*
 * Emits an OMShutdownEvent once the base receiver has handled the shutdown broadcast.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.device.Logger2;
import com.sollevel.events.OMShutdownEvent;

/**
 * The ShutdownReceiver class turns the OS shutdown broadcast
 * into OMShutdownEvent.
 */
class ShutdownReceiver extends OSEventReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent != null) {
			String action = intent.getAction();
			// Other actions and null intents or actions get only the base handling and send no
			// event.
			if ((action != null) && (action.equals(Intent.ACTION_SHUTDOWN))) {
				Logger2.info("OM.OSEventReceiver", "device shutting down");
				broadcastEvent(new OMShutdownEvent());
			}
		}
	}
}
