/*
 * Log kinds whose toString gives a short label, e.g. CONNECTION prints C.
 */
package com.sollevel.logs;

public class LogTypes
{
	public enum LogType {
		ACTIVATION("A"),
		CONNECTION("C"),
		NETWORK_CHARACTERIZATION("NC");
		private final String label;

		LogType(String label) {
	        this.label = label;
	    }
	    public String toString() { return label; }
	}

}
