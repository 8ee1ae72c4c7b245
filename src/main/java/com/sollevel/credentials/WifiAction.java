/*
 * Two Wi-Fi actions a caller can request: disconnect or associate.
 */
package com.sollevel.credentials;

public enum WifiAction 
{
	DISCONNECT, ASSOCIATE;
}
