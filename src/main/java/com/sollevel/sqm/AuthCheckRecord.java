/*
 * Builds an auth-check diagnostic record as XML from up to four extension attributes plus a
 * payload fragment set by the caller, ready for the data collector to write. Because appendFile
 * returns true, each written record is added to the end of authcheck_diag.xml in the app's private
 * SQM directory rather than replacing what is already there.
 */
package com.sollevel.sqm;

import android.content.Context;

import java.io.File;

/**
 * Represents an AUTHCHECK SQM record.
 */
class AuthCheckRecord extends AttributeTable implements SqmRecord
{
    private String recType;
    private String subRecType;
    // xml carried inside the <payload> element
    private String payload;
    
    public void setRecType(String recType) {
    	this.recType = recType;
    }
	@Override
	public boolean appendFile() {
		return true;
	}
	@Override
	public boolean containsAttribute(String key) {
		return this.containsKey(key);
	}
	@Override
	public String getAtrributeValue(String key) {
		return this.get(key);
	}
	@Override
	public String getFileName(Context c) {
        File f = new File(c.getDir("SQM", Context.MODE_PRIVATE), "authcheck_diag.xml");
        return f.toString();
	}
    public String getXMLHeader() {
        return "<sqmList>";
    }

    public String getXMLFooter() {
        return "</sqmList>";
    }

	/**
	 * The output is <diag>, then each non-empty extAttr1 to extAttr4 as its own element on its own
	 * line, then the payload element. With no attributes set, the diag holds only the payload.
	 */
	public String formatACRecordFields() {
        StringBuffer buffer = new StringBuffer(1024);
       
        // attributes
        addAttribute(buffer, "extAttr1"); 
        addAttribute(buffer, "extAttr2");
        addAttribute(buffer, "extAttr3");
        addAttribute(buffer, "extAttr4");
        
        return String.format("<diag>%s%s</diag>", buffer, formatPayload());
	}
    
    private String getPayload() {
        return payload;
    }

	/**
	 * The timestamp is the wall-clock time when the record is formatted, not when the payload was
	 * set. If setPayload was never called, the %s renders the text "null".
	 */
	String formatPayload() {
		return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>",
                "authcheck", 2,
                System.currentTimeMillis(), getPayload());
	}
	@Override
	public String getFormattedRecord(Context c) {
		return formatACRecordFields();
	}
	@Override
	public String getRecType() {
        return recType;
	}
	@Override
	public String getSQMLogFileName(Context c) {
        return getFileName(c);
	}
	/**
	 * Null or empty values are skipped, so no empty elements are produced.
	 */
	protected void addAttribute(StringBuffer buffer, String key) {
        String value = getAttribute(key);
        if (value != null && value.length() > 0) {
            buffer.append(String.format("<%s>%s</%s>\n", key, value, key));
        }
	}
	@Override
	public String getSubRecType() {
		return subRecType;
	}
	
	public void setPayload(String xml) {
		payload = xml;
	}

	public String getSendFileName(Context c) {
        File f = new File(c.getDir("SQM", Context.MODE_PRIVATE), "sending_authcheck_diag.xml");
        return f.toString();
	}
}
