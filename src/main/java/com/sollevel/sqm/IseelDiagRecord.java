/*
 * Holds iSEEL diagnostic fields as named attributes plus an NAI value, and formats them into one
 * XML diag element for SQM logging. formatRecordFields writes each non-empty extAttr1 to extAttr4
 * as its own element, then a payload element that carries the NAI as JSON together with a
 * timestamp, and wraps them all in a diag element. getFormattedRecord returns the same text. The
 * file name getters place the live file and the sending file in the app's private SQM directory.
 * The header and footer let a sender wrap the accumulated records into one sqmList document.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.device.Logger2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of SQM iSEEL diagnostic record using AttributeTable
 */
class IseelDiagRecord extends AttributeTable implements SqmRecord {
    private String recType;
    private String subRecType;
    private String nai;

    public IseelDiagRecord() {
        super();
    }

    /**
     * Produces {"iseelRequestDetails":{"nai":...}}; a null nai leaves the inner object empty, and
     * a JSONException leaves the body empty, but the payload element with version 1 and the
     * current millisecond timestamp is still emitted.
     */
    String buildPayload() {
        String body = "";
        try {
            JSONObject cred = new JSONObject();
            cred.put("nai", nai);

            JSONObject payload = new JSONObject();
            payload.put("iseelRequestDetails", cred);
            body = payload.toString();
        }  catch (JSONException ex) {
            Logger2.error("OM.SQMIseelDiagRecord", ex.getMessage());
        }

        return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\">%s</payload>",
                "iseelcheck",
                1,
                System.currentTimeMillis(),
                body);
    }

    void setNai(String n) {
        nai = n;
    }

    public void setRecType(String rtype) {
        recType = rtype;
    }

    public String getRecType() {
        return recType;
    }

    /**
     * Skips null or empty values; for example, extAttr3 = "s1" appends "<extAttr3>s1</extAttr3>"
     * and a newline.
     */
    protected void addAttribute(StringBuffer buf, String attrName) {
        String attr = getAttribute(attrName);
        if (attr != null && attr.length() > 0)
            buf.append(String.format("<%s>%s</%s>\n", attrName, attr, attrName));
    }

    public String formatRecordFields() {
        StringBuffer buf = new StringBuffer(1024);

        addAttribute(buf, "extAttr1");
        addAttribute(buf, "extAttr2");
        addAttribute(buf, "extAttr3");
        addAttribute(buf, "extAttr4");

        buf.append(buildPayload());

        final String str = String.format("<diag %s>\n%s\n</diag>",
                "xsi:noNamespaceSchemaLocation=\"diag.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"",
                buf.toString().toString());
        return str;
    }

    public boolean appendFile() {
        return true;
    }

    public String getFormattedRecord(Context context) {
        return formatRecordFields();
    }

    public String getSQMLogFileName(Context context) {
        return getFileName(context);
    }

    @Override
    public boolean containsAttribute(String tag) {
        return containsKey(tag);
    }

    @Override
    public String getAtrributeValue(String tag) {
        return get(tag);
    }

    @Override
    public String getSubRecType() {
        return subRecType;
    }

    @Override
    public String getFileName(Context c) {
        // getDir creates the private SQM directory when it does not exist yet.
        File f = new File(c.getDir("SQM", android.content.Context.MODE_PRIVATE), "iseel_diag.xml");
        return f.toString();
    }

    public String getXMLHeader() {
        return "<sqmList>";
    }

    public String getXMLFooter() {
        return "</sqmList>";
    }

    /**
     * Kept in the same directory as the live file, so the sender's renameTo only changes the file
     * name.
     */
    public String getSendFileName(Context c) {
        File f = new File(c.getDir("SQM", android.content.Context.MODE_PRIVATE), "sending_iseel_diag.xml");
        return f.toString();

    }

}
