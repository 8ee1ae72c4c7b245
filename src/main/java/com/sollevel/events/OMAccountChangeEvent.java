/*
 * Account event that exposes the account change parameters as a StatusFlags value through its
 * getter.
 */
package com.sollevel.events;

import com.sollevel.config.StatusFlags;

public class OMAccountChangeEvent extends OMAccountEvent {

    private StatusFlags accountChangeParams;

    public StatusFlags getAccountChangeParams() {
		return accountChangeParams;
	}

}
