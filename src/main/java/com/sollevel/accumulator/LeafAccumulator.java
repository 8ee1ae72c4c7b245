/*
 * Name and value leaf of the accumulator tree; both fields are set once in the constructor.
 */
package com.sollevel.accumulator;

public class LeafAccumulator extends AccumulatorItem
{
	private String name;
	private String value;
	public LeafAccumulator(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	
	public LeafAccumulator clone()
	{
		return new LeafAccumulator(this.name, this.value);
	}
	public String getName()
	{
		return this.name;
	}
	
	public String getValue()
	{
		return this.value;
	}

	/**
	 * Returns an empty string; the composite's JSON output reads getValue instead, so this text
	 * does not appear there.
	 */
	public String toString()
	{
		return "";
	}
}
