/*
 * Matches records by whether they carry a non-empty directoryId attribute: "personal" matches when
 * it is absent or empty, and "provisioned" matches when it is present.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.device.StringUtils;

public class DirectoryCondition extends SqmCondition {
	
	private boolean hasDirectoryId(SqmRecord record){
		if (record.containsAttribute("directoryId") && !StringUtils.isNullOrEmpty(record.getAtrributeValue("directoryId")))
			return true;
			
		return false;
	}

	@Override
	public boolean isConditionSatisfied(SqmRecord record, String subType) {
		String conditionVal = getConditionValue();
		// An empty or unset condition value, or any value other than these two, never matches.
		if (StringUtils.isNullOrEmpty(conditionVal))
			return false;
		
		if (conditionVal.equalsIgnoreCase("personal")){
			if (!hasDirectoryId(record))
				return true;
		}else if (conditionVal.equalsIgnoreCase("provisioned")){
			if (hasDirectoryId(record))
				return true;
		}
		
		return false;
	}
}
