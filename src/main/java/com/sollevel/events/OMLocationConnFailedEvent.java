package com.sollevel.events;

import com.google.android.gms.common.ConnectionResult;

/**
 * Raised when connecting to the location service fails.
 * It wraps the failure result.
 */
public class OMLocationConnFailedEvent extends OMEvent {
	
	/**
	 * Kept for receivers even though this class never reads it.
	 */
	@SuppressWarnings("unused")
	private ConnectionResult connectionResult;

	public OMLocationConnFailedEvent(ConnectionResult result) {
		this.connectionResult = result;
	}
}
