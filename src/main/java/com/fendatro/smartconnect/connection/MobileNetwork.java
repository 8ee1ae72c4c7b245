/*
 * Cellular network description captured once from a CellNetworkInfo: identifiers, SIM operator
 * data, roaming flag and the network type number that EnvironmentMonitor uses as its cache key.
 * The fields never change after construction, and clone copies them one by one into a new object.
 */
package com.fendatro.smartconnect.connection;

import com.sollevel.conn.cell.CellNetworkInfo;

public class MobileNetwork extends Network2 {
	
	private String networkTypeStr;
	private String cellId;
	private String countryIso;
	private String deviceId;
	private String subscriberId;
	private String simOperator;
	private String simOperatorName;
	private int  mdsNetworkType;
	private boolean roaming;
	
	/**
	 * Leaves every field at its default; used by clone, which fills them in afterwards.
	 */
	MobileNetwork() {
		super("mobile");
	}
		
	MobileNetwork(CellNetworkInfo cellNetworkInfo) {
		super("mobile");
		
		this.networkTypeStr = cellNetworkInfo.getMdsNetworkTypeStr();
		this.cellId = cellNetworkInfo.getCellId();
		this.countryIso = cellNetworkInfo.getNetworkCountryIso();
		this.deviceId = cellNetworkInfo.getDeviceId();
		this.subscriberId = cellNetworkInfo.getSubscriberId();
		this.simOperator = cellNetworkInfo.getSimOperator();
		this.simOperatorName = cellNetworkInfo.getSimOperatorName();
		this.mdsNetworkType = cellNetworkInfo.getMdsNetworkType();
		this.roaming = cellNetworkInfo.isRoaming();
	}
	
	/**
	 * The string fields are immutable, so sharing the references gives an independent copy; the
	 * new object carries the same type name, "mobile".
	 */
	public synchronized MobileNetwork clone() {
		
		MobileNetwork target = new MobileNetwork();
		
		target.networkTypeStr = this.getNetworkTypeStr();
		target.cellId = this.getCellId();
		target.countryIso = this.getCountryIso();
		target.deviceId = this.getDeviceId();
		target.subscriberId = this.getSubscriberId();
		target.simOperator = this.getSimOperator();
		target.simOperatorName = this.getSimOperatorName();
		target.mdsNetworkType = this.getMdsNetworkType();
		target.roaming = this.isRoaming();
		
		return target;
	}

	public String getCellId() {
		return cellId;
	}
	
	public String getCountryIso() {
		return countryIso;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public int getMdsNetworkType() {
		return mdsNetworkType;
	}
	public String getNetworkTypeStr() {
		return networkTypeStr;
	}

	public String getSimOperator() {
		return simOperator;
	}

	public String getSimOperatorName() {
		return simOperatorName;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public boolean isRoaming() {
		return roaming;
	}

}
