/*
 * Holds one FHIS diagnostic record as string attributes and renders it as a complete sqmList
 * document. Its payload is the selected captive-portal fields as JSON, compressed with ZipUtil and
 * Base64-encoded. A static list shared by all instances tracks the paths of record files on disk.
 * getFileName adds each new path to that list, and the reporter reads the list to find files to
 * upload. The record type methods do nothing here.
 */
package com.sollevel.sqm;

import android.content.Context;
import android.util.Base64;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.device.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class FhisRecord extends AttributeTable implements SqmRecord
{
	private static String TAG = "OM.SQMFhisRecord";
	/**
	 * The list is static and mutable, so every FhisRecord and the reporter see the same list; it
	 * holds full file paths.
	 */
	public static List<String> fileNameList = new ArrayList<String>();

	public FhisRecord() {
		super();
	}

	/**
	 * Empty values are skipped, so the JSON only carries keys that were set to non-empty text.
	 */
	private void putIfPresent(JSONObject json, String key) {
		try {
			if (!StringUtils.isNullOrEmpty(getAttribute(key))) {
				json.put(key, getAttribute(key));
			}
		}
		catch (JSONException e) {
			Logger2.error(TAG, e.getMessage());
		}
	}

	public static void addFile(String fileName) {
		if (fileNameList != null && fileName != null && !fileNameList.contains(fileName))
			fileNameList.add(fileName);
	}

	private String buildEncodedFields() {

		JSONObject json = new JSONObject();

		putIfPresent(json, "probeURL");
		putIfPresent(json, "captivePageSource");

		putIfPresent(json, "ssid");
		putIfPresent(json, "bssid");
		
		putIfPresent(json, "regexMatch");
		putIfPresent(json, "regex");
		putIfPresent(json, "fhisconfig");
		putIfPresent(json, "fhisActionsQueue");

		// NO_WRAP keeps the Base64 text on one line, so it sits inside the payload element without
		// line breaks.
		byte[] compressedPayload = ZipUtil.compress(json.toString());
		return Base64.encodeToString(compressedPayload, Base64.NO_WRAP);
	}

	public static boolean fileListContains(String fileName) {
		return fileNameList.contains(fileName);
	}

	public static List<String> getFileNameList() {
		return fileNameList;
	}

	/**
	 * Unlike the false-positive payload, the timestamp here is in seconds and the version is 3.
	 */
	String buildPayload() {
		return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>",
						"fhis", 3, getCurrentUnixTime(),buildEncodedFields());
	}

	protected void addAttribute(StringBuffer buf, String tag) {
		String attr = getAttribute(tag);
		if (attr != null && attr.length() > 0)
			buf.append(String.format("<%s>%s</%s>\n", tag, attr, tag));
	}

	@Override
	public boolean appendFile() {
		return false;
	}

	@Override
	public boolean containsAttribute(String key) {
		return containsKey(key);
	}

	public String formatFhisRecordFields() {
		StringBuffer buf = new StringBuffer(1024);
		// add fhis fields
		addAttribute(buf, "extAttr1");
		addAttribute(buf, "extAttr2");
		addAttribute(buf, "extAttr3");
		addAttribute(buf, "extAttr4");

		String payload = buildPayload();

		// The sqmList wrapper is added here because the reporter sends each file exactly as read,
		// without adding a header or footer.
		return String.format("<sqmList><diag>%s</diag></sqmList>", buf.append(payload).toString());
	}

	@Override
	public String getAtrributeValue(String key) {
		return get(key);
	}

	@Override
	public String getRecType() {
		// not utilized by FhisRecord
		return null;
	}

	@Override
	public String getSubRecType() {
		// not utilized by FhisRecord
		return null;
	}

	public long getCurrentUnixTime() {
		return System.currentTimeMillis() / 1000;
	}

	@Override
	public SetAttributeResult setAttribute(String name, String value) {
		if ((name == null) || (name.length() == 0)) {
			return SetAttributeResult.ERR_FAIL_INVALID_INPUT_PARAMS;
		}
		super.put(name, (value != null ? value : ""));
		return SetAttributeResult.ERR_SUCCESS;
	}

	@Override
	public String getSQMLogFileName(Context context) {
		return getFileName(context);
	}

	public String getFileName(Context context)
	{
		long currentTime = getCurrentUnixTime();
		// Each call makes a name from the ssid, the reason phrase and the current second. For
		// example, ssid "a/b" and reason "timeout" at second 12345 give
		// a_b-timeout-12345-sqm_fhis.xml. The -sqm_fhis.xml suffix is what the reporter's
		// loadFileList looks for.
		String filename = toFileNamePart(getAttribute("ssid")) + "-" + toFileNamePart(getAttribute("extAttr2")) + "-" + currentTime + "-sqm_fhis.xml";
		int currentListSize = fileNameList.size();
		File file = new File(context.getDir("SQM", Context.MODE_PRIVATE), filename);
		if (fileNameList != null && file != null && !fileNameList.contains(file.toString()))
			fileNameList.add(currentListSize, file.toString());
		return file.toString();
	}

	/**
	 * Replaces slashes and the platform separator so the value cannot add directory levels to the
	 * file name.
	 */
	private static String toFileNamePart(String value) {
		return value.replace('/', '_').replace(File.separatorChar, '_');
	}

	@Override
	public String getFormattedRecord(Context context) {
		return formatFhisRecordFields();
	}

	public void setRecType(String rec) {
	}

}
