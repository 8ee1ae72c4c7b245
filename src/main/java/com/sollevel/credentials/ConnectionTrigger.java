/*
 * Records what started a connection: the OS, the user, automatic logic, forcing or probing.
 */
package com.sollevel.credentials;

public enum ConnectionTrigger 
{
	UNINITIALIZED,
	OS_CONN,
	USER_CONN,
	AUTO_CONN,
	FORCED_CONN,
	THEMIS_PROBE;	
}
