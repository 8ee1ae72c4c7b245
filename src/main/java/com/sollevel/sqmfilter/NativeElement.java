package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.device.StringUtils;

import java.util.ArrayList;

public class NativeElement {
	private String xpath;
	private ArrayList<FilterRule> rules;
	
	public NativeElement() {
		rules = new ArrayList<FilterRule>();
	}
	
	
	/**
	 * Add instance of Filter Rule to the collection 
	 * @param rule
	 */
	public void addRule(FilterRule rule)
	{
		rules.add(rule);
	}
	
	public void setXpath(String xpath)
	{
		this.xpath = xpath;
	}


	/**
	 * Performs data transformation based on the filter applied on the native data element
	 * @param record
	 * @param recType
	 * @param subType
	 */
	public void transformNativeData(SqmRecord record, String recType, String subType) {
		// An element with no xpath or no rules leaves the record untouched.
		if(StringUtils.isNullOrEmpty(xpath) || rules.size() <= 0)
			return;
		
		
		//Iterate through the rules applicable on the element and as soon as the first rule is 
		//matched apply the same
		String name = SqmFilterUtil.getElementNameFromXPath(xpath, recType, subType);
		if(!StringUtils.isNullOrEmpty(name) && record.containsAttribute(name))
		{
			// Rule order matters: only the first rule whose processFilter returns true is applied.
			for(FilterRule rule: rules)
			{
				// A fresh buffer per rule keeps a failed rule from leaving text for the next one.
				StringBuffer filteredValue = new StringBuffer();
				if(rule.processFilter(record, filteredValue, recType, subType))
				{
					// A discard rule writes an empty string here, so the attribute stays present
					// but blank.
					record.setAttribute(name, filteredValue.toString());
					break;
				}
			}
		}
	}
}
