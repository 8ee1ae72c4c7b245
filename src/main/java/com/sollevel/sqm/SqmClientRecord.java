/*
 * Holds the client attributes set by SqmClientHelper and formats them into a single
 * <clientList><client> XML document. Because appendFile returns false, each write replaces
 * sqm_client.xml, so the file holds only the latest record. The helper reads that record back for
 * its change check.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.device.StringUtils;

import java.io.File;

/**
 * Represents a CLIENT SQM record.
 */
class SqmClientRecord extends AttributeTable implements SqmRecord
{
    private String recType;
    private String subRecType;

    public void setRecType(String recType) {
        this.recType = recType; 
    }
   
    @Override
    public boolean containsAttribute(String key) {
        return this.containsKey(key);
    }
    @Override
    public String getAtrributeValue(String key) {
        return this.get(key);
    }

    /**
     * Emits locale, os and osVersion in that order, skipping any that are null or empty.
     */
    private String formatEnvironment() {
        StringBuffer buffer = new StringBuffer(256);
        addAttribute(buffer, "locale");
        addAttribute(buffer, "os");
        addAttribute(buffer, "osVersion");
        return buffer.toString();
    }    
    
    @Override
    public String getRecType() {
        return recType;
    }

    @Override
    public String getSQMLogFileName(Context c) {
        return getFileName(c);
        
    }
    protected void addAttribute(StringBuffer buffer, String key){
        String value = getAttribute(key);
        if (value != null && value.length() > 0) {
            buffer.append(String.format("<%s>%s</%s>\n", key, value, key));
        }
    }
    
    @Override
    public synchronized boolean equals(Object object) {
        // Equality compares the toString results of both objects, so the argument's type is not
        // checked.
        return object != null && this.toString().equals(object.toString());
    }

	@Override
	public String getFileName(Context c) {
        File f = new File(c.getDir("SQM", Context.MODE_PRIVATE), "sqm_client.xml");
        return f.toString();
	}

	@Override
	public String getFormattedRecord(Context c) {
        // The clientId and installId elements are always present. A missing attribute renders as
        // the text "null", for example <installId>null</installId>.
        String timestamp = getAttribute("timestamp");
        String id = getAttribute("clientId");
        String clientId = String.format("<clientId timestamp=\"%s\">%s</clientId>", timestamp, id);
        
        String companyId = getAttribute("companyId");
        String company = !StringUtils.isNullOrEmpty(companyId)
                ? String.format("<companyId>%s</companyId>", companyId) : "";
        
        String environment = String.format("<environment>%s</environment>", formatEnvironment());
        String installId = String.format("<installId>%s</installId>", getAttribute("installid"));
            
        // These attributes hold XML fragments built by the helper and are read with
        // getRawAttribute.
        String product = getRawAttribute("product");
        String components = getRawAttribute("productcomponents");
        String products = String.format("<products><product>%s %s</product></products>", product, components);
            
        String profiles = String.format("<profiles>%s</profiles>", getRawAttribute("profiles"));

        String networkDirs = getRawAttribute("networkDirectories");
        // The company, networkDirectories and hostDevice sections are dropped entirely when empty.
        // Every other section always appears.
        String networkDirectories = !StringUtils.isNullOrEmpty(networkDirs)
                ? String.format("<networkDirectories>%s</networkDirectories>", networkDirs) : "";
        String hostdevice = getRawAttribute("hostDevice");
        String hostDevice = !StringUtils.isNullOrEmpty(hostdevice)
                ? String.format("<hostDevice>%s</hostDevice>", hostdevice) : "";

        return String.format("<clientList><client>%s %s %s %s %s %s %s %s</client></clientList>", clientId, company,
                environment, installId, products, profiles, networkDirectories, hostDevice);
    }
	@Override
	public boolean appendFile() {
		return false;
	}

	@Override
	public String getSubRecType() {
		return subRecType;
	}  
}
