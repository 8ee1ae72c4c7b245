/*
 * Holds one parsed configuration: footprint patterns mapped to action ids, action ids mapped to
 * FhisAction objects, and the raw JSON text. getActionId turns a pattern into an id and
 * getFhisAction turns an id into its action.
 */
package com.sollevel.auth.fhis.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FhisData implements Serializable {

	private HashMap<String, String> regexMap;
	private HashMap<String, FhisAction> actionMap;
	private String rawData;

	public FhisData() {
		regexMap = new HashMap<String, String>();
		actionMap = new HashMap<String, FhisAction>();
	}

	@Override
	public String toString() {
		return "FhisData [mRegexMap=" + mapToString(regexMap)
				+ ", mActionMap=" + mapToString(actionMap) + "]";
	}

	private String mapToString(HashMap<String, ? extends Object> obj) {
		StringBuilder builder = new StringBuilder();

	    for(Map.Entry<String, ? extends Object> entry : obj.entrySet() ) {
	        builder.append("(" +entry.getKey());
	        builder.append(",");
	        builder.append((entry.getValue().toString()) + ")");
	    }
		
	    return builder.toString();		
	}

	/**
	 * A null pattern is ignored and a repeated pattern keeps its first id, so for two footprints
	 * with the same regex the earlier one in the JSON wins.
	 */
	public void addRegexData(String regex, String actionID) {
		if (regex != null) {
			if (!regexMap.containsKey(regex)) {
				regexMap.put(regex, actionID);
			}
		}
	}

	/**
	 * Same rule as addRegexData: null ids are skipped and the first action stored under an id is
	 * kept.
	 */
	public void addActionData(String actionID, FhisAction fhisAction) {
		if (actionID != null) {
			if (!actionMap.containsKey(actionID)) {
				actionMap.put(actionID, fhisAction);
			}
		}
	}

	public String getActionId(String regex) {
		String targetValue = null;
		if (regex != null) {
			targetValue = regexMap.get(regex);
		}
		return targetValue;
	}

	public FhisAction getFhisAction(String actionID) {
		FhisAction fhisAction = null;
		if (actionID != null) {
			fhisAction = actionMap.get(actionID);
		}
		return fhisAction;
	}

	/**
	 * Returns the map's live key view rather than a copy.
	 */
	public Set<String> getRegexList() {
		return regexMap.keySet();
	}

	public String getRawData() {
		return rawData;
	}

	public void setRawData(String rawData) {
		this.rawData = rawData;
	}

}
