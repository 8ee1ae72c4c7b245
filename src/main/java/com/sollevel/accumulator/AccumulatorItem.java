/*
 * Base of the accumulator tree: every node, leaf or composite, has a name and can clone itself.
 */
package com.sollevel.accumulator;

public abstract class AccumulatorItem
{
	public abstract AccumulatorItem clone();
	public abstract String getName();
}
