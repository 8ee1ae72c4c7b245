/*
 * Condition that never matches, whatever the record or subtype.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;

public class AlwaysFalseCondition extends SqmCondition {

	@Override
	public boolean isConditionSatisfied(SqmRecord record, String subType) {
		return false;
	}
}
