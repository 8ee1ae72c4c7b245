/*
 * Three location request priorities, ranging from high accuracy to no power use.
 */
package com.sollevel.credentials;

public enum LocationPriority 
{
	PRIORITY_HIGH_ACCURACY, PRIORITY_BALANCED_POWER_ACCURACY, PRORITY_NO_POWER;
}
