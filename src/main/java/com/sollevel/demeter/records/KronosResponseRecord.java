/*
 * Writes the start and end timestamps inherited from Record2 and a response string as one JSON
 * object under "st", "et" and "rd".
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

public class KronosResponseRecord extends Record2 {
	private String responseData;

	@Override
	public JSONObject getJSONObject() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("st", startTimeStamp);
			obj.put("et", endTimeStamp);
			obj.put("rd", responseData);
		} catch( JSONException je) {
			Logger2.error("OM.KronosResponseRecord", "JSONException:", je.getMessage());
		}

		return obj;
	}

	public static class Builder extends Record2.Builder {
	}

	/**
	 * Passes null to the Record2 constructor rather than a Builder.
	 */
	protected KronosResponseRecord() {
		super(null);
	}
}
