package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.sqmfilter.SqmFilterUtil.FilterAction;

import java.util.ArrayList;

/**
 * Defines the filter rules and native elements applicable on the event. 
 *
 */
public class FilterRecord {
	private String type;
	private String collect;
	private ArrayList<FilterRule> rules;
	private ArrayList<NativeElement> nativeElements;
	/**
	 * Never filled or read by the code shown here.
	 */
	private ArrayList<NativeElement> secondaryNativeElements;
	
	/**
	 * Constructor
	 */
	public FilterRecord() {
		rules = new ArrayList<FilterRule>();
		nativeElements = new ArrayList<NativeElement>();
		secondaryNativeElements = new ArrayList<NativeElement>();
	}
	
	public void addNativeElements(NativeElement element)
	{
		nativeElements.add(element);
	}
	
	/**
	 * Add instance of Filter Rule to the collection 
	 * @param rule
	 */
	public void addRule(FilterRule rule)
	{
		rules.add(rule);
	}

	/**
	 * Performs data transformation based on the filter applied on the event 
	 * @param record
	 */
	public void applyFilter(SqmRecord record) {
		// Native elements are resolved with the filter's configured type, not the record's own
		// type.
		String recType = this.type;
		String subType = record.getSubRecType();
		
		//Applying the replacement rules on the native data first
		for(NativeElement element: nativeElements)
		{
			element.transformNativeData(record, recType, subType);
		}
	}
	
	public String getType()
	{
		return type;
	}

	/**
	 * Checks if the record should be discarded based on the filter rules. 
	 * Returns 'true' if collection is disabled, or if all conditions of the first discard rule are met
	 * @param record
	 * @return
	 */
	public boolean isRecordingDisabled(SqmRecord record) {
		String subType = record.getSubRecType();
		
		// collect="no" (any case) disables recording before any rule is checked.
		if (collect != null && collect.equalsIgnoreCase("no"))
			return true;
		
		// Only the first discard rule is consulted; if its conditions fail, later discard rules
		// are not tried.
		for(FilterRule rule: rules)
		{
			if(rule.getType() != null && rule.getType() == FilterAction.discard){
				return rule.checkConditions(record, subType);
			}
		}
		return false;
	}


	public void setCollect(String collect)
	{
		this.collect = collect;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
