/*
 * Records contact display details from ContactInformation XML pull events. The display attribute
 * of ContactDisplayInfo is read on its start tag, and the text of its Name, Company, Email, Phone,
 * URL and Other children is read on their end tags. Each later element of the same kind overwrites
 * the stored value.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactInfoParser extends BaseXmlParser {
 
	private final String contactInfoTag = "ContactInformation";
	private final String contactDisplayTag = "ContactDisplayInfo";
	private final String displayAttrName = "display";
	private final String nameTag = "Name";
	private final String companyTag = "Company";
	private final String emailTag = "Email";
	private final String phoneTag = "Phone";
	private final String urlTag = "URL";
	private final String otherTag = "Other";
	
	/**
	 * These fields hold the contact details parsed by this instance.
	 */
	private String displayAttr;
	private String nameText;
	private String companyText;
	private String emailText;
	private String phoneText;
	private String urlText;
	private String otherText;
	
	/**
	 * Each path lists element names from the root element down to the child it identifies.
	 */
	private final String displayPath [] = { contactInfoTag, contactDisplayTag };
	private final String namePath [] = { contactInfoTag, contactDisplayTag, nameTag };
	private final String companyPath [] = { contactInfoTag, contactDisplayTag, companyTag };
	private final String emailPath [] = { contactInfoTag, contactDisplayTag, emailTag };
	private final String phonePath [] = { contactInfoTag, contactDisplayTag, phoneTag };
	private final String urlPath [] = { contactInfoTag, contactDisplayTag, urlTag };
	private final String otherPath [] = { contactInfoTag, contactDisplayTag, otherTag };
	
	/**
	 * Changed only through setContactInfoAvailable; parsing never sets it.
	 */
	private boolean contactInfoAvailable;
	
	public ContactInfoParser() {
		super();
	}
	
	/** Retrieves the value of the attribute with name attrName */
	private String getAttribute(XmlPullParser xpp, String attrName) {
		return xpp.getAttributeValue(null, attrName);
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG:
			if(isCurrentPath(displayPath))
				displayAttr = getAttribute(parser, displayAttrName);
			break;
		case XmlPullParser.END_TAG:
			if(isCurrentPath(namePath))
				nameText = getText();
			if(isCurrentPath(companyPath))
				companyText = getText();
			else if(isCurrentPath(emailPath))
				emailText = getText();
			else if(isCurrentPath(phonePath))
				phoneText = getText();
			else if(isCurrentPath(urlPath))
				urlText = getText();
			else if(isCurrentPath(otherPath))
				otherText = getText();
			break;
		}
		
		// Returns true for every event type.
		return true;
	}
	
	public void setContactInfoAvailable(boolean infoAvailable) {
		contactInfoAvailable = infoAvailable;
	}
}
