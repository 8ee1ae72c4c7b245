/*
 * Three captive portal stages: walled garden, AM_I_ON check, login success.
 */
package com.sollevel.credentials;

public enum CaptivePortalState 
{
	WALLED_GARDEN,
	AM_I_ON,
	LOGIN_SUCCESS;
}
