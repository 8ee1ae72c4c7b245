/*
 * Holds one cached response JSON string with its absolute expiry time in milliseconds.
 */
package com.sollevel.themis.cache;

class CacheEntry
{

	final long expiryTime;

	final String responseJson;

	CacheEntry(long expiryTime, String responseJson)
	{
		this.expiryTime = expiryTime;
		this.responseJson = responseJson;
	}

}
