package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sollevel.device.Logger2;

import java.util.HashMap;

/**
 * IntentHelper is a helper class to register/unregister broadcast 
 * receivers.
 */
class IntentHelper {
	private static String logTag = "OM.IntentHelper";
	/**
	 * A static map shared by all helpers, so registration state is per process rather than per
	 * context. It holds receivers strongly until they are unregistered.
	 */
	private static HashMap<OSEventReceiver, Boolean> registeredReceivers = new HashMap<OSEventReceiver, Boolean>();

	static void unregisterReceiver(Context context, OSEventReceiver receiver) {
		if ((context != null) && (registeredReceivers != null)) {
			// The context throws IllegalArgumentException for a receiver that was never
			// registered, so callers should check isRegistered first or catch the exception.
			context.unregisterReceiver(receiver);
			if (registeredReceivers.containsKey(receiver)) {
				registeredReceivers.remove(receiver);
			}
		}
	}

	static void registerReceiver(Context context, OSEventReceiver receiver, IntentFilter filter) {
		if ((receiver == null) || (filter == null)) {
			Logger2.error(logTag, "invalid parameter");
		} else {
			// A non-null return means the filter matched a sticky broadcast and carries its last
			// value; it is only logged.
			Intent ret = context.registerReceiver(receiver, filter);
			registeredReceivers.put(receiver, true);
			if (ret != null) {
				String action = ret.getAction();
				if (action != null) {
					Logger2.debug(logTag, action + " is sticky");
					//Some of the system intents are "sticky", meaning that they return a value when we register for them
					//Since our receivers disregard these 'sticky' intents we dont care about the real action here
				}
			}
		}

	}
	
	static void registerReceiverWithHandler(Context context, OSEventReceiver receiver, IntentFilter filter, Handler handler) {
		if ((receiver == null) || (filter == null)) {
			Logger2.error(logTag, "invalid parameter");
		} else {
			// The handler sets the thread that onReceive runs on; a null permission means any
			// sender is accepted.
			Intent ret = context.registerReceiver(receiver, filter, null, handler);
			registeredReceivers.put(receiver, true);
			if (ret != null) {
				String action = ret.getAction();
				if (action != null) {
					Logger2.debug(logTag, action + " is sticky");
					//Some of the system intents are "sticky", meaning that they return a value when we register for them
					//Since our receivers disregard these 'sticky' intents we dont care about the real action here
				}
			}
		}

	}
	
	/**
	 * False for a null receiver or one never registered.
	 */
	static boolean isRegistered(OSEventReceiver receiver) {
		boolean retVal = false;
		if (receiver == null || registeredReceivers == null) {
			return retVal;
		}
		
		if (registeredReceivers.containsKey(receiver)) {
			retVal = registeredReceivers.get(receiver);
		}
		
		return retVal;
	}

}
