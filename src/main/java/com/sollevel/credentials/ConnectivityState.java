/*
 * Three connectivity levels: connected, online, or disconnected.
 */
package com.sollevel.credentials;

public enum ConnectivityState 
{
	CONNECTED,
	ONLINE,
	DISCONNECTED;
}
