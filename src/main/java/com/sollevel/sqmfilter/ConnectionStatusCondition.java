/*
 * Matches records by their connectionStatusCode attribute: "inherited" requires the code 14407,
 * while "clientinitiated" requires any other code.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.device.StringUtils;

public class ConnectionStatusCondition extends SqmCondition {

	@Override
	public boolean isConditionSatisfied(SqmRecord record, String subType) {
		Boolean ret = false;
		String conditionVal = getConditionValue();
		
		if (!StringUtils.isNullOrEmpty(conditionVal) && record.containsAttribute("connectionStatusCode"))
		{
			String recordVal = record.getAtrributeValue("connectionStatusCode");
			// A missing attribute, an empty condition value or any other condition value leaves
			// the result false.
			if ((conditionVal.equalsIgnoreCase("inherited") && recordVal.equalsIgnoreCase("14407"))
				|| (conditionVal.equalsIgnoreCase("clientinitiated") && !recordVal.equalsIgnoreCase("14407"))) {
				ret = true;
			}
		}
		return ret;
	}
}
