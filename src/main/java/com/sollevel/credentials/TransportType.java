/*
 * Which transport carries traffic: none, Wi-Fi, or cellular.
 */
package com.sollevel.credentials;

public enum TransportType 
{
	NONE, TRANSPORT_NETWORK_WIFI, TRANSPORT_NETWORK_CELLULAR 
}
