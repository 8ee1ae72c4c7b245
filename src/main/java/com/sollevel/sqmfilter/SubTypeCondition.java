package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;

public class SubTypeCondition extends SqmCondition {

	/**
	 * Check if the sub type of the record matches the criteria specified in the filter
	 * @param record
	 * @param subType
	 * @return
	 */
	@Override
	public boolean isConditionSatisfied(SqmRecord record, String subType) {
		// Throws if no condition value was set; a null subType never matches.
		if(getConditionValue().equalsIgnoreCase(subType))
			return true;
		else
			return false;
	}

}
