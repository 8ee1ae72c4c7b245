/*
 * Where data came from; Undefined is declared first, before WIFI and MDS.
 */
package com.sollevel.credentials;

public enum DataSource 
{
	Undefined, WIFI, MDS;
}
