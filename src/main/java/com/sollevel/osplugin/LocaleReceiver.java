/*
 * Maps one OS broadcast action to one engine event, after the base receiver has handled the
 * intent.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.device.Logger2;
import com.sollevel.events.OMLocaleEvent;

/**
 * The LocaleReceiver class turns the OS locale change broadcast
 * into OMLocaleEvent.
 */
class LocaleReceiver extends OSEventReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent != null) {
			String action = intent.getAction();
			// Null intents, null actions and any other action get only the base handling.
			if ((action != null) && (action.equals(Intent.ACTION_LOCALE_CHANGED))) {
				Logger2.info("OM.OSEventReceiver", "locale changed");
				broadcastEvent(new OMLocaleEvent());
			}
		}
	}
}
