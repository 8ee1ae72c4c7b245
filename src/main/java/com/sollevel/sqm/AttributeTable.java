package com.sollevel.sqm;

import com.sollevel.device.StringUtils;

import java.util.Hashtable;

/**
 * Attribute store backed by a Hashtable, so null keys and values are never stored; reads of a
 * missing name return an empty string.
 */
public class AttributeTable extends Hashtable<String, String>{

	public AttributeTable()
	{
		super();
	}
	
	/**
	 * Returns the value XML-escaped for embedding in record markup.
	 */
	public String getAttribute(String name)
	{
		return StringUtils.XmlEscape(getRawAttribute(name));
	}

	/**
	 * Returns the value unescaped, or an empty string when the name is absent.
	 */
	public String getRawAttribute(String name)
	{
		String val = super.get(name);
		return (val != null) ? val : "";
	}

	// stores the value under the given name; a null value is stored as an empty string
	public SqmRecord.SetAttributeResult setAttribute(String name, String value)
	{
		// Empty or null names are refused rather than stored, since the table cannot hold a null
		// key.
		if (name == null || name.length() == 0)
		{
			return SqmRecord.SetAttributeResult.ERR_FAIL_INVALID_INPUT_PARAMS;
		}

		super.put(name, (value != null ? value : ""));

		return SqmRecord.SetAttributeResult.ERR_SUCCESS;
	}

}
