package com.sollevel.config;

import com.sollevel.policy.AutoRedirectPolicy;

/**
 * AutoRedirect type of a network and whether it is enabled.
 * 
 */
public class AutoRedirectEntry
{
	AutoRedirectPolicy.AutoRedirectType type;
	/**
	 * Shows whether the redirect is on; it is set to false only for an explicit "no".
	 */
	boolean enabled;			// "true", "yes" ... only set to false if we see "no"

	public AutoRedirectEntry(AutoRedirectPolicy.AutoRedirectType type, boolean enabled)
	{
		this.type = type;
		this.enabled = enabled;
	}

	public boolean getIsEnabled() { return enabled; }
	
	public AutoRedirectPolicy.AutoRedirectType getType() { return type; }
	
}
