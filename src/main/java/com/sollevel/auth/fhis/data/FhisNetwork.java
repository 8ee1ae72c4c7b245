/*
 * Mutable holder pairing a network's SSID and BSSID with a FhisData object; each field stays null
 * until its setter is called.
 */
package com.sollevel.auth.fhis.data;

public final class FhisNetwork {
	private String ssid;
	private String bssid;
	private FhisData fhisData;

	public String getBssid() {
		return bssid;
	}

	public FhisData getFhisData() {
		return fhisData;
	}
	
	public String getSsid() {
		return ssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public void setFhisData(FhisData fhisData) {
		this.fhisData = fhisData;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	
}
