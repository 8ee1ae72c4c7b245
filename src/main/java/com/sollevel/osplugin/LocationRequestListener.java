/*
 * Turns an OMLocationRequestEvent into LocationHelper settings and a location registration, always
 * at balanced power accuracy; a null event is ignored.
 */
package com.sollevel.osplugin;

import android.content.Context;

import com.sollevel.credentials.LocationPriority;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.receivers.EventReceiver;

public class LocationRequestListener extends EventReceiver<OMLocationRequestEvent> {

	private Context context;

	LocationRequestListener(Context c) {
		this.context = c;
	}

	@Override
	public void onEvent(OMLocationRequestEvent event) {
		if (event != null) {
			long fastestInterval = event.getFastestInterval();
			long interval = event.getInterval();
			float displacement = event.getDisplacement();
			boolean monoUpate = event.isMonoUpate();
			LocationHelper lh = LocationHelper.getInstance(this.context);

			// A zero or negative displacement leaves LocationHelper's previous smallest
			// displacement in place instead of resetting it.
			if (displacement > 0) {
				lh.setSmallestDisplacement(displacement);
			}

			lh.setFastestInterval(fastestInterval);
			lh.setInterval(interval);
			lh.setPriority(LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY);
			// Called last so the registration uses the intervals and priority just set.
			lh.register(monoUpate, event.isForceUpdate());
		}
	}
}
