/*
 * Carries a mobile network snapshot (CellNetworkInfo) and its connection trigger through the state
 * machine as a ConnectionEvent.
 */
package com.sollevel.conn.cell.mds;

import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.event.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;

public class MdsNetworkEvent extends ConnectionEvent {
	public MdsNetworkEvent(ConnectionTrigger mode, CellNetworkInfo mdsNetwork) {
		super(mode, mdsNetwork);
	}
}
