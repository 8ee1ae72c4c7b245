/*
 * Carries the reply expected after an action, created in FhisDbHelper.parseFhisJson from an
 * action's "response" object, with a type and pattern plus the success and failure action ids.
 */
package com.sollevel.auth.fhis.data;

import java.io.Serializable;

/**
 * The expected reply to an action. At least one of the success and failure ids is non-empty, since
 * the parser rejects the data otherwise.
 */
public final class FhisActionResponse implements Serializable {
	/**
	 * Type and pattern are read with getString, so a response without them makes the whole parse
	 * fail.
	 */
	private String responseType; 
	private String responseRegex;
	/**
	 * Read with optString, so a missing id is an empty string rather than null; the failure id
	 * behaves the same.
	 */
	private String responseSuccessActionId;
	private String responseFailureActionId;
	
	public FhisActionResponse(String responseType, String responseRegex, String responseSuccessActionId, String responseFailureActionId) {
	     this.responseType = responseType;
	     this.responseRegex = responseRegex;
	     this.responseSuccessActionId = responseSuccessActionId;
	     this.responseFailureActionId = responseFailureActionId;	    
	} 
	
	@Override
	public String toString() {
		return "FhisActionResponse [mResponseType=" + responseType
				+ ", mResponseRegex=" + responseRegex
				+ ", mResponseSuccessActionId=" + responseSuccessActionId
				+ ", mResponseFailureActionId=" + responseFailureActionId + "]";
	}
	
	public String getResponseRegex() {
		return responseRegex;
	}
	
	public String getResponseSuccessActionId() {
		return responseSuccessActionId;
	}

	public String getResponseFailureActionId() {
		return responseFailureActionId;
	}
	
	public String getResponseType() {
		return responseType;
	}		

}
