/*
 * Names eight kinds of detected motion activity, from vehicle travel to unknown.
 */
package com.sollevel.credentials;

public enum ActivityType 
{
	IN_VEHICLE, ON_BICYCLE, ON_FOOT, STILL, UNKNOWN, TILTING, WALKING, RUNNING;
}
