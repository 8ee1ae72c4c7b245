/*
 * Holds two public boolean flags, active and connected, both initially false.
 */
package com.sollevel.config;

public class StatusFlags
{
	public boolean active;
	public boolean connected;
}
