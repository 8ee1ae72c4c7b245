/*
 * Base for filter conditions, where each subclass tests a record and subtype against the single
 * string value stored by setConditionValue.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;

public abstract class SqmCondition {
	
	private String conditionValue;
	
	public abstract boolean isConditionSatisfied(SqmRecord record, String subType);

	public String getConditionValue() {
		return conditionValue;
	}

	public void setConditionValue(String conditionValue) {
		this.conditionValue = conditionValue;
	}
}
