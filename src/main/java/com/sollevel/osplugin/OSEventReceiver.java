package com.sollevel.osplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.AppEvent;

/**
 * OSEventReceiver is a base class for all classes that extend the 
 * BroadCastReceiver class to handle OS events/intents.
 */
public abstract class OSEventReceiver extends BroadcastReceiver {
	/**
	 * Broadcasts the given event on the main thread.
	 */
	protected void broadcastEvent(AppEvent event) {
		// Posts to the main thread instead of delivering synchronously on the receiver thread.
		EventCenter.getInstance().broadcastOnMainThread(event);
	}
	
	/**
	 * Subclasses call this first for logging; it does not stop them from handling a null action,
	 * so they must check the action themselves.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			Logger2.error("OM.OSEventReceiver", "unexpected null intent");
			return;
		}
		String action = intent.getAction();
		if (action != null) {
			Logger2.debug("OM.OSEventReceiver", "received: ", action);
		} else {
			Logger2.error("OM.OSEventReceiver", "no action in the intent");
		}
	}
}
