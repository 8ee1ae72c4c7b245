/*
 * Holds one parsed action, built by FhisDbHelper.parseFhisJson and stored in FhisData under its
 * id; every field is set once in the constructor and only read afterwards.
 */
package com.sollevel.auth.fhis.data;

import java.io.Serializable;

public final class FhisAction implements Serializable {
	private String actionType; 
	private String action;  
	/**
	 * Null when the action's JSON has no "response" object.
	 */
	private FhisActionResponse fhisActionResponse; 
	/**
	 * Read with optString, so an absent key gives an empty string, not null; responseRegex is read
	 * the same way.
	 */
	private String method;
	private String responseRegex;

	public FhisAction(String actionType, String action, FhisActionResponse fhisActionResponse, String method, String responseRegex) {
	     this.actionType = actionType;
	     this.action = action;
	     this.fhisActionResponse = fhisActionResponse;
	     this.method = method;
	     this.responseRegex = responseRegex;	    
	}  
	
	@Override
	public String toString() {
		return "FhisAction [mActionType=" + actionType + ", mAction=" + action
				+ ", mFhisActionResponse=" + fhisActionResponse + ", mMethod="
				+ method + ", mResponseRegex=" + responseRegex + "]";
	}	

	public String getActionType() {
		return actionType;
	}

	public String getAction() {
		return action;
	}

	public FhisActionResponse getFhisActionResponse() {
		return fhisActionResponse;
	}

	public String getMethod() {
		return method;
	}

	public String getResponseRegex() {
		return responseRegex;
	}	
}
