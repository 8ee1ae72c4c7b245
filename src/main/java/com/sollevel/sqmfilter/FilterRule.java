package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.sqmfilter.SqmFilterUtil.FilterAction;
import com.sollevel.device.EncryptionUtil;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Creates instances of conditions & action for the filters 
 *
 */
public class FilterRule {
	
	
	/*
	 * What is the type of filter rule
	 */
	private FilterAction type;
	
	/*
	 * Visibility
	 */
	private String visibility;
	
	
	/*
	 * From where is the data collected- static value/sqm element
	 */
	private String dataSource;
	
	/*
	 * Collection of conditions 
	 */
	private ArrayList<SqmCondition> conditions;
	
	/*
	 * If the data source is from SQM elements then this variable holds the name of the element 
	 * Else this variable holds the static value
	 */
	private String value;
	
	/**
	 * The prefixes mark how a value was transformed, e.g. "[H]" followed by the Base64 MD5 hash.
	 */
	private String logTag = "SqmFilter";
	private String encryptedPrefix = "[E]";
	private String hashedPrefix = "[H]";
	
	/**
	 * Constructor
	 */
	public FilterRule()
	{
		conditions = new ArrayList<SqmCondition>();
	}//End Constructor
	
	
	/**
	 * Get the data from applicable source i.e. sqmElement / Static value from config
	 * @param record
	 * @param recType
	 * @return
	 */
	private String resolveValue(SqmRecord record, String recType, String subType)
	{
		String res = null;
		StringBuffer buf = new StringBuffer();
		
		if(appendSourceValue(record, recType, subType, buf))
			res = applyVisibility(buf.toString());
		
		return res;
	}
	
	/**
	 * Apply the visibility on the filter value 
	 * @param value
	 * @return
	 */
	private String applyVisibility(String value)
	{
		String ret = value;
		// Empty values and unset visibility pass through unchanged.
		if(!StringUtils.isNullOrEmpty(value) && !StringUtils.isNullOrEmpty(visibility))
		{
			if(visibility.equalsIgnoreCase("encrypted"))
			{
				try {
					// On NoSuchAlgorithmException the value becomes null, so the rule does not
					// apply rather than writing plain text.
					ret = EncryptionUtil.encryptDataUsingAESWithPasswordIV(value);
					ret = encryptedPrefix + ret;
				} catch (NoSuchAlgorithmException e) {
					Logger2.info(logTag,e.getMessage());
					ret = null;
				}
			}
			else if(visibility.equalsIgnoreCase("hashed"))
			{
				ret = SqmFilterUtil.hashData(value);
				ret = hashedPrefix + ret;
			}
			else if(visibility.equalsIgnoreCase("plain"))
			{
				ret = value;
			}
			else 
			{
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * Appends string value of the data source to the filter
	 * @param sb
	 */
	private boolean appendSourceValue(SqmRecord record, String recType, String recSubType, StringBuffer sb)
	{
		boolean ret=true;
		
		if(StringUtils.isNullOrEmpty(dataSource))
			return false;
		
		if(dataSource.equalsIgnoreCase("static"))
		{
			Logger2.debug(logTag,"DataSource=","static");
			
			if(StringUtils.isNullOrEmpty(value))
				return false;
			
			sb.append(value);
		}
		else if(dataSource.equalsIgnoreCase("sqmelement"))
		{
			Logger2.debug(logTag,"DataSource=","sqmelement");
			Logger2.debug(logTag,"sourceAttributeName=",value);
			if(StringUtils.isNullOrEmpty(value))
				return false;
			
			// The source xpath must fit the current record's type and subtype like a native
			// element's xpath.
			String sourceElement = SqmFilterUtil.getElementNameFromXPath(value, recType, recSubType);
			if(!StringUtils.isNullOrEmpty(sourceElement) && record.containsAttribute(sourceElement))//Element exists in the record
			{
				String attrValue = record.getAtrributeValue(sourceElement);
				// An attribute that exists but has an empty value is still appended and counts as
				// resolved.
				sb.append(attrValue);
			}
			else
			{
				//Source could not be resolved 
				ret = false;
			}
		}
		else 
		{
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Adds condition to the collection for the corresponding filter rule
	 * @param condition
	 */
	public void addConditions(SqmCondition condition)
	{
		conditions.add(condition);
	}

	/**
	 * Checks for the condition of the filter rules
	 * @param subType
	 * @return
	 */
	public boolean checkConditions(SqmRecord record, String subType)
	{
		// Conditions are ANDed and evaluation stops at the first failure; an empty list is
		// satisfied.
		boolean ret = true;
		for(SqmCondition condition: conditions)
		{
			if(ret)
			{
				if(condition.isConditionSatisfied(record, subType))
				{
					continue;
				}
				else
				{
					ret = false;
					break;
				}
			}
			else
			{
				ret = false;
				break;
			}
		}
		return ret;
	}

	public FilterAction getType()
	{
		return type;
	}
	
	/**
	 * Verifies if the conditions are satisfied for the rule to process the record and perform data transformation 
	 * @param record
	 * @param filteredValue
	 * @param recType
	 * @param subType
	 * @return
	 */
	public boolean processFilter(SqmRecord record, StringBuffer filteredValue, String recType, String subType) {
		boolean ret = false;
		
		// A rule with no conditions always goes on to apply its action.
		if(conditions != null && conditions.size() > 0 )
			if(!checkConditions(record, subType))
				return ret;		 
		
		//Apply the rule onto the record 
		String value = null;
		
		// A null type leaves value null, so the rule never matches.
		if(type != null)
		{
			switch (type) 
			{
				case discard:
					// Empty string, not null, so a discard counts as a match and blanks the
					// attribute.
					value = "";
					break;
				case replace:
					value = resolveValue(record, recType, subType);
					break;
			}
		}
		
		if(value != null)
		{
			filteredValue.append(value);
			ret = true;
		}
		return ret;
	}

	public void setDataSource(String dataSource) 
	{
		this.dataSource = dataSource;
	}

	public void setType(FilterAction type)
	{
		this.type = type;
	}

	public void setValue(String value) 
	{
		this.value = value;
	}

	public void setVisibility(String visibility)
	{
		this.visibility = visibility;
	}
}
