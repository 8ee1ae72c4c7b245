/*
 * Holds one gateway's host name, country code and default flag, plus a resource entry describing
 * its display text; the hotspot protection parser creates it from a Gateway element and fills in
 * the resource fields.
 */
package com.sollevel.config;

public class GatewayConfig
{
	private String hostName;
	private String isoCountryCode;
	private boolean isDefault;
	private String displayText;
	private ResourceEntry resourceText;
	
	public GatewayConfig(String hostName, String isoCountryCode, boolean isDefBool)
	{
		this.hostName = hostName;
		this.isoCountryCode = isoCountryCode;
		this.isDefault = isDefBool;
		this.resourceText = new ResourceEntry();
	}
	
	ResourceEntry getResourceText()
	{
		return this.resourceText;
	}
	
	public String getHostName()
	{
		return hostName;
	}
	
	public boolean isDefault()
	{
		return this.isDefault;
	}
	
	/**
	 * Stored as the resource entry's default value, separate from the plain displayText field that
	 * setDisplayText sets.
	 */
	public void setDefaultDisplayText(String display)
	{
		this.resourceText.setDefaultValue(display);
	}
	
	public void setDisplayText(String display)
	{
		this.displayText = display;
	}
	
	public void setResource(String resourceId, String resourceFile, boolean useDefString)
	{
		this.resourceText.setResourceId(resourceId);
		this.resourceText.setResourceFileName(resourceFile);
		this.resourceText.setUseDefault(useDefString);
	}
	
}
