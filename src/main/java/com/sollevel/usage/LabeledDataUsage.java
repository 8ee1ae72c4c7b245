/*
 * Adds a text label to date-stamped transmit and receive counts.
 */
package com.sollevel.usage;

public class LabeledDataUsage extends DataUsage
{
	private String label;
	
	public LabeledDataUsage(String date, String label, long bytesTx, long bytesRx)
	{
		super(date, bytesTx, bytesRx);
		this.label = label;
	}
}
