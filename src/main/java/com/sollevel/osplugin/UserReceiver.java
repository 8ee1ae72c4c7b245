/*
 * Logs user background and foreground switches after the base receiver's handling; unlike its
 * sibling receivers, it broadcasts no event.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.device.Logger2;

/**
 * The UserReceiver class handles the OS user switch broadcasts
 * (user sent to background / brought to foreground).
 */
class UserReceiver extends OSEventReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// Only these two actions are logged; anything else, or a null intent or action,
				// does nothing beyond the base handling.
				if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
					Logger2.info("OM.OSEventReceiver", "user switched to background");
				} else if (action.equals(Intent.ACTION_USER_FOREGROUND)) {
					Logger2.info("OM.OSEventReceiver", "user switched to foreground");
				}
			}
		}
	}
}
