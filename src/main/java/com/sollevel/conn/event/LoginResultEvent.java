/*
 * Reports the result of a login attempt, with the method used, the error codes that allow
 * failover, and whether the credentials came from an API.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionTrigger;

import java.util.List;

public class LoginResultEvent extends ConnectionEvent {

	protected final int loginResult;
	protected final AuthMethod authMethod;
	/**
	 * Stores the caller's list reference as given, without copying it.
	 */
	private final List<Integer> failoverErrorList;
	private final boolean credFromApi; /* true if credential is from API, otherwise false */

	public LoginResultEvent(int result, AuthMethod method, ConnectionTrigger mode, WifiNetwork network, List<Integer> errorList, boolean credApi) {
		super(mode, network);
		loginResult = result;
		authMethod = method;
		failoverErrorList = errorList;
		credFromApi = credApi;
	}

	public boolean IsCredFromApi()
	{
		return credFromApi;
	}

	public AuthMethod getAuthMethod() {
		return authMethod;
	}

	public List<Integer> getFailoverErrorList()
	{
		return failoverErrorList;
	}

	/**
	 * Returns the integer result passed to the constructor unchanged.
	 */
	public int getLoginResult() {
		return loginResult;
	}

}
