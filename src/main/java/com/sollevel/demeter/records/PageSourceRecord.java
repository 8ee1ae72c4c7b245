/*
 * Holds a user agent, an integer redirect type and page content, set through the nested Builder.
 * The record is written to JSON under "ua", "rd" and "ct". It has no fromJson, so it only travels
 * outward as JSON.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

public class PageSourceRecord extends Record2
{
	private String userAgent;
	private int redirectType;
	private String pageContent;
	
	public PageSourceRecord(Builder builder) 
	{
		super(builder);
		this.userAgent = builder.userAgent;
		this.redirectType = builder.redirectType;
		this.pageContent =builder.pageContent;
	}
	
	public static class Builder extends Record2.Builder
	{
		private String userAgent;
		private int redirectType;
		private String pageContent;
				
		public Builder addUserAgent(String agent)
		{
			this.userAgent = agent;
			return this;
		}
				
		public Builder addRedirectType(int type)
		{
			this.redirectType = type; 
			return this;
		}

		public Builder addPageContent(String content)
		{
			this.pageContent = content;
			return this;
		}
		
		
		public PageSourceRecord build() 
		{			
			return new PageSourceRecord(this);
		}
	}
	
	@Override
	public JSONObject getJSONObject() 
	{
		JSONObject pageSource = new JSONObject();
		try 
		{
			// Both strings pass through StringUtils.null2Empty before being put. redirectType is
			// written as 0 when the builder never set it.
			pageSource.put("ua", StringUtils.null2Empty(userAgent));
			pageSource.put("rd", redirectType);
			pageSource.put("ct", StringUtils.null2Empty(pageContent));
		} 
		catch (JSONException e) 
		{
			Logger2.error("OM.PageSourceRecord", "JSONException:", e.getMessage());
		}
		return pageSource;
	}
		
}
