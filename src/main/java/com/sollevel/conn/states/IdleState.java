/*
 * Resting state of the connection machine. On entry it resets the logging transaction id and
 * accumulator data, then either starts a stored connection request or reports a missed MDS
 * connection; only when neither happens does it broadcast that probing is allowed. On exit it
 * always broadcasts that probing is not allowed.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.l.logging.ConnectionLogger;

public class IdleState extends BaseConnectionState {
	
	public IdleState(ConnectionManager conn) {
		super("IdleState", conn);
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		ConnectionLogger.resetTransactionId();
		ConnectionAccumulatorHelper.getInstance(appContext).onIdleState();
		
		ConnectionManager connMgr = ConnectionManager.getInstance(appContext);
		//send Stored Connection Requests if any.
		if (connMgr.initiatePendingConnection()) {
			return;
		}
		//notify a missed MDS connection, if any.
		if (connMgr.checkAndNotifyMDSConnection()) {
			return;
		}
		
		OMProbeEligibleEvent observeEvent = new OMProbeEligibleEvent (true);
		EventCenter.getInstance().broadcast(observeEvent);
	}
	
	@Override
	public void onExit () {
		super.onExit();
		OMProbeEligibleEvent observeEvent = new OMProbeEligibleEvent (false);
		EventCenter.getInstance().broadcast(observeEvent);
		
	}
}
