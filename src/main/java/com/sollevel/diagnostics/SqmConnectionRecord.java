/*
 * Abstract base for connection records kept in an AttributeTable. buildAttributes serializes a
 * fixed list of keys as XML elements in a fixed order and skips empty ones. getFileName gives a
 * time-stamped path in the queued directory, while getSQMLogFileName gives the single legacy log
 * path. The connectionList header and footer wrap the legacy content during migration.
 */
package com.sollevel.diagnostics;

import android.content.Context;

import com.sollevel.device.CoreUtil;
import com.sollevel.sqm.AttributeTable;
import com.sollevel.sqm.SqmRecord;

import java.io.File;

abstract class SqmConnectionRecord extends AttributeTable implements SqmRecord {

    /**
     * Set only through the setters; separate from the local recType strings in the file-name
     * methods.
     */
    private String recType = null;
    private String subRecType = null;

    /**
     * For example, if only startTime "100" and uploadedBytes "5" are set, the output is
     * "<startTime>100</startTime>\n<uploadedBytes>5</uploadedBytes>\n". connectionDiagnostics goes
     * last and takes its value from the raw getter.
     */
    String buildAttributes() {
        StringBuffer sb = new StringBuffer(1000);
        addAttribute(sb, "startTime");
        addAttribute(sb, "endTime");
        addAttribute(sb, "sessionId");
        addAttribute(sb, "userId");
        addAttribute(sb, "profileId");
        addAttribute(sb, "connectionStatus");
        addAttribute(sb, "connectionStatusCode");
        addAttribute(sb, "disconnectReasonCode");
        addAttribute(sb, "connectReason");
        addAttribute(sb, "clientIPAddress");
        addAttribute(sb, "uploadedBytes");
        addAttribute(sb, "downloadedBytes");
        addAttribute(sb, "baseSessionId");
        appendRawElement(sb,"connectionDiagnostics");
        return sb.toString();
    }

    /**
     * Same element format as addAttribute, but the value comes from getRawAttribute; a null or
     * empty value adds nothing.
     */
    void appendRawElement(StringBuffer buffer,String tagValue) {
        String value = getRawAttribute(tagValue);
        if( value != null && value.length() > 0) {
            buffer.append(String.format("<%s>%s</%s>\n",tagValue,value,tagValue));
        }
    }

    /**
     * The value is inserted exactly as getAttribute returns it; a null or empty value adds no
     * element.
     */
    protected void addAttribute(StringBuffer buffer,String tagValue) {
        String value = getAttribute(tagValue);
        if( value != null && value.length() > 0) {
            buffer.append(String.format("<%s>%s</%s>\n",tagValue,value,tagValue));
        }
    }

    @Override
    public boolean containsAttribute(String attribute) {
        return containsKey(attribute);
    }

    @Override
    public String getAtrributeValue(String name) {
        return get(name);
    }

    @Override
    public boolean appendFile() {
        return true;
    }

    @Override
    public String getFileName(Context context) {

        String recType = "sqm_connection";
        File queued = CoreUtil.getSubDirectory(context, "SQM", "Queued/SQMConnection");

        String fileName = recType + "_" + System.currentTimeMillis() + ".xml";
        File file = new File(queued, fileName);
        if (file.exists()) {
            long timestamp = System.currentTimeMillis();
            fileName = recType + "_" + (timestamp + 1) + ".xml";
        }

        return file.toString();
    }

    @Override
    public String getSQMLogFileName(Context context) {
        String recType = "sqm_connection";
        File sqmdir = context.getDir("SQM", Context.MODE_PRIVATE);
        String fileName = recType + ".xml";
        File file = new File(sqmdir, fileName);
        return file.toString();
    }

    @Override
    public String getSubRecType() {
        return subRecType;
    }

    @Override
    public String getRecType() {
        return recType;
    }

    public String getXMLHeader() {
        return "<connectionList>";
    }

    public String getXMLFooter() {
        return "</connectionList>";
    }

    public void setRecType(String type) {
        recType = type;
    }

    public void setSubRecType(String type) {
        subRecType = type;
    }
}
