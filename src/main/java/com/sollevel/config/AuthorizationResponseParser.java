/*
 * Reads an authorization response document and keeps the result, action, profile ID, PIN and
 * reason found under the authorizationResponse root. Only end tags are handled, once each
 * element's text is complete, and toString builds a log text that hides the PIN.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.StringUtils;

public class AuthorizationResponseParser extends BaseXmlParser {

	private final String rootTag		= "authorizationResponse";
	private final String resultTag = "result";
	private final String actionTag = "action";
	private final String profileTag = "profile";
	private final String profileIdTag = "profileId";
	private final String pinTag	= "pin";
	private final String reasonTag = "reason";

	private final String[] resultPath = { rootTag, resultTag };
	private final String[] actionPath = { rootTag, actionTag };
	private final String[] profileIdPath = { rootTag, profileTag, profileIdTag };
	private final String[] pinPath = { rootTag, profileTag, pinTag };
	private final String[] reasonPath = { rootTag, reasonTag };

	private final String authorizedValue = "Authorized";

	/**
	 * Set true only when a result element's text equals Authorized, ignoring case; a later result
	 * that does not match never clears it.
	 */
	private boolean authorized = false;
	private String profileId = "";
	private String pin = "";
	/**
	 * reason and action stay null when their elements are absent and print as null in toString,
	 * while profileId and pin default to empty.
	 */
	private String reason = null;
	private String action = null;

	public AuthorizationResponseParser()
	{
		super();
	}


	public String getAction()
	{
		return action;
	}
	
	/*
	 * Pin or password.
	 */
	public String getPin()
	{
		return pin;
	}
	public String getProfileId()
	{
		return profileId;
	}
	/*
	 * Whether the result was Authorized
	 */
	public boolean isAuthorized()
	{
		return authorized;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {

		// Start and text events need no work here, because readXML already tracks the path and the
		// text.
		if (parser.getEventType() != XmlPullParser.END_TAG)
			return true;

		if (isCurrentPath(resultPath))
		{
			if (getText().equalsIgnoreCase(authorizedValue))
				authorized = true;
		}
		else if (isCurrentPath(actionPath))
		{
			action = getText();
		}

		else if (isCurrentPath(profileIdPath))
			profileId = getText();
		else if (isCurrentPath(pinPath))
			pin = getText();
		else if (isCurrentPath(reasonPath))
			reason = getText();

		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();

		// Reports only whether a PIN is present, so the value itself never reaches the output.
		boolean nullPin = StringUtils.isNullOrEmpty(pin);

		s.append("AuthorizationResponse [")
		.append("\n action\t= ").append(action)
		.append("\n reason\t= ").append(reason)
		.append("\n result\t= ").append(authorized ? authorizedValue : "Rejected")
		.append("\n profileid\t= ").append(profileId)
		.append("\n pin\t\t= ").append(nullPin ? "empty" : "not empty")
		.append("\n]");

		return s.toString();
	}
}
