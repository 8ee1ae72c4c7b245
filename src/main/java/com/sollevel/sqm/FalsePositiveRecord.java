/*
 * Holds one false-positive report as string attributes plus a BSSID list and renders it as a diag
 * XML fragment. formatFPRecordFields writes the three extAttr tags, then a payload element whose
 * body is JSON built by toJsonString from the reasonCode, BSSID and location attributes. The
 * fragment has no sqmList wrapper; getXMLHeader and getXMLFooter supply it when the reporter sends
 * the file. Both file paths point into the app's private SQM directory.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FalsePositiveRecord extends AttributeTable implements SqmRecord 
{
	private String recType;
	private String subRecType;
	private List<String> bssids;
	private static String TAG = "OM.SQMFalsePositiveRecord";

	public FalsePositiveRecord() {
		super();
	}
	
	private String toJsonString(){
		JSONObject json = new JSONObject();
		try {
			json.put("fpr", buildFprObject());
		} catch (JSONException e) {
			Logger2.error(TAG,e.getMessage());
		}
		return json.toString(); 
	}

	/**
	 * Returns null rather than an empty array when the list is null or empty, so buildFprObject
	 * leaves the BSSIDs key out entirely.
	 */
	private JSONArray buildBssidArray() {
		JSONArray jArray = null;
		if( bssids != null && bssids.size() > 0 ){
			jArray = new JSONArray();
			for( String b: bssids ){
				jArray.put(b);
			}
		}
		return jArray ;
	}

	private JSONObject buildFprObject(){
		JSONObject json = new JSONObject();
		try {			
			json.put("reasonCode", getAttribute("reasonCode"));
			JSONArray jArray  = buildBssidArray();
			if( jArray != null ){
				json.put("BSSIDs", jArray);
			}
			String lat = getAttribute("Lat");
			String lon = getAttribute("Lon");
			// Loc is added when either coordinate is non-empty; for example, Lat "1.5" with no Lon
			// still gives a Loc object whose Lon is an empty string, because getAttribute yields
			// "" for a missing key.
			if( !StringUtils.isNullOrEmpty(lat) || !StringUtils.isNullOrEmpty(lon) ){
				json.put("Loc", buildLocObject());
			}
		} catch (JSONException e) {
			Logger2.error(TAG,e.getMessage());
		}		
		return json;
	}

	private JSONObject buildLocObject() {
		JSONObject json = new JSONObject();
		try{
			json.put("Lat",getAttribute("Lat"));
			json.put("Lon", getAttribute("Lon"));
			json.put("Source",getAttribute("Source"));;
		} catch (JSONException e) {
			Logger2.error(TAG,e.getMessage());
		}
		return json;
	}
	
	/**
	 * The timestamp is in milliseconds and the payload version is 2. The JSON sits between the
	 * tags as is, while the attribute values inside it were already passed through getAttribute's
	 * XML escaping.
	 */
	String buildPayload(){
		return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", 
				"fpr", 2, System.currentTimeMillis(),toJsonString());		
	}
	
	/**
	 * Skips the tag when the attribute is missing or empty, so absent fields add nothing to the
	 * diag body.
	 */
	protected void addAttribute(StringBuffer buf, String tag)
	{
		String attr = getAttribute(tag);
		if (attr != null && attr.length() > 0)
			buf.append(String.format("<%s>%s</%s>\n", tag, attr, tag));
	}
	
	public void setBSSIDS(List<String> bssidList){
		bssids = bssidList;
	}
	
	public String getFileName(Context context)
	{		
		return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_false_positive.xml").toString();
	}

	public String getSendFileName(Context context)
	{		
		return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sending_sqm_false_positive.xml").toString();
	}
	
	public String getXMLHeader()
	{
		return "<sqmList>";
	}

	public String getXMLFooter()
	{
		return "</sqmList>";
	}

	@Override
	public boolean appendFile() {
		return true;
	}

	@Override
	public boolean containsAttribute(String key) {
		return containsKey(key);
	}

	public String formatFPRecordFields()
	{		
		StringBuffer buf = new StringBuffer(1024);
		// add false positive fields
		addAttribute(buf, "extAttr1");
		addAttribute(buf, "extAttr2");
		addAttribute(buf, "extAttr3");
		
		String payload = buildPayload();
			
		return String.format("<diag>%s</diag>", buf.append(payload).toString());	
	}

	/**
	 * Unlike getAttribute, returns the raw stored value without escaping, and null for an absent
	 * key.
	 */
	@Override
	public String getAtrributeValue(String key) {		
		return get(key);
	}

	@Override
	public String getRecType() {
		return recType;
	}

	@Override
	public String getSubRecType() {
		return subRecType;
	}

	@Override
	public String getSQMLogFileName(Context context) {
		return getFileName(context);
	}
	
	@Override
	public String getFormattedRecord(Context context) {
		return formatFPRecordFields();
	}
	
	public void setRecType(String rec) {
		recType = rec;		
	}
	
}
