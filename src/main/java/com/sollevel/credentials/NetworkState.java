/*
 * Six network link states, with UNKNOWN as the first constant.
 */
package com.sollevel.credentials;

public enum NetworkState 
{
	UNKNOWN, 
	CONNECTED,
	CONNECTING, 
	DISCONNECTED,
	DISCONNECTING, 
	SUSPENDED;
}
