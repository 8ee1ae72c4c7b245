/*
 * Collects the status, error message and error code texts from a registration response document
 * whose root is dsRegisterResponse. The inherited parsing drives processXml. Once it finishes, the
 * getters return what was found, and each stays an empty string when its element is absent.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DsRegisterResponseParser extends BaseXmlParser 
{	
	private final String rootTag = "dsRegisterResponse";
	private final String statusTag = "status";
	private final String errMsgTag = "errMsg";
	private final String errCodeTag = "errCode";
	
	private final String[] statusPath = { rootTag, statusTag };
	private final String[] errMsgPath = { rootTag, errMsgTag };
	private final String[] errCodePath = { rootTag, errCodeTag };
	
	private String responseStatus = "";
	private String responseErrMsg = "";
	private String responseErrCode = "";
	
	/**
	 * Constructor for the DsRegisterResponseParser class.
	 */
	public DsRegisterResponseParser()
	{
	}
	
	public String getResponseErrCode()
	{
		return responseErrCode;
	}
	
	public String getResponseErrMsg()
	{
		return responseErrMsg;
	}
	
	public String getResponseStatus()
	{
		return responseStatus;
	}
	
	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch(xpp.getEventType())
		{
		// Values are taken at end tags, once each element's text is complete. Only direct children
		// of the root match, and if an element repeats, its last occurrence wins.
		case XmlPullParser.END_TAG:
			if(isCurrentPath(statusPath))
				responseStatus = getText();
			else if(isCurrentPath(errMsgPath))
				responseErrMsg = getText();
			else if(isCurrentPath(errCodePath))
				responseErrCode = getText();
		}
		return true;
	}
}
