/*
 * Holds one signal-level band read from configuration: min and max bounds, notification and
 * message IDs as strings, plus a list of error names. Every string starts empty rather than null,
 * and errors starts as an empty list.
 */
package com.sollevel.config;

import java.util.ArrayList;

public class SignalLevel {

	public ArrayList<String> errors;
	SignalLevel() {
		errors = new ArrayList<String>();
		minValue = maxValue = type = notificationId = messageId = "";
	}

	public void setMax(String maxValue) {
		this.maxValue = maxValue;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setMin(String minValue) {
		this.minValue = minValue;
	}

	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	private String minValue;
	private String maxValue;
	private String type;
	private String notificationId;
	private String messageId;
}
