/*
 * Turns an SQMFilters XML document into a list of FilterRecord objects, each holding rules that
 * may carry conditions and a value. Records, rules, native elements and conditions are created on
 * start tags from their attributes, while a rule's Value text is applied on its end tag. The most
 * recently opened record, rule and native element are kept in fields so that nested elements
 * attach to them. Rules directly under a Record go to the record, and rules under
 * NativeElements/Element go to that element; custom element paths are matched but build nothing.
 */
package com.sollevel.config;

import com.sollevel.sqmfilter.AlwaysFalseCondition;
import com.sollevel.sqmfilter.ConnectionStatusCondition;
import com.sollevel.sqmfilter.DirectoryCondition;
import com.sollevel.sqmfilter.FilterRecord;
import com.sollevel.sqmfilter.FilterRule;
import com.sollevel.sqmfilter.NativeElement;
import com.sollevel.sqmfilter.SqmCondition;
import com.sollevel.sqmfilter.SqmFilterUtil;
import com.sollevel.sqmfilter.SubTypeCondition;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SqmFiltersParser extends BaseXmlParser {
	

	private final String rootTag = "SQMFilters";
	private final String recordsTag = "Records";
	private final String recordTag = "Record";
	private final String rulesTag = "Rules";
	private final String ruleTag = "Rule";
	private final String typeAttr = "type";
	private final String collectAttr = "collect";
	private final String nativeElementsTag = "NativeElements";
	private final String elementTag = "Element";
	private final String customElementsTag = "CustomElements";
	private final String visibilityAttr = "visibility";
	private final String valueTag = "Value";
	private final String filterTypeTag = "FilterType";
	private final String dataSourceAttr = "dataSource";
	private final String xpathAttr = "xpath";
	private final String conditionsTag = "Conditions";
	private final String connectionTypeTag = "ConnectionType";
	private final String provisionerTypeTag = "ProvisionerType";
	private final String mediaTypeTag = "MediaType";
	private final String applicationTypeTag = "ApplicationType";
	private final String valueAttr = "value";
	
	public static final PolicyFileName FILTERS_DESCRIPTOR	= 
		new PolicyFileName("SQMFilters", "XML");
	
	/**
	 * Paths run from the SQMFilters root. The record-level and native-element forms of each rule
	 * and condition path are listed separately because their nesting depths differ, and both forms
	 * feed the same handling in processXml.
	 */
	private final String[] recordPath = { rootTag, recordsTag, recordTag };
	private final String[] rulePath = { rootTag, recordsTag, recordTag, rulesTag, ruleTag };
	private final String[] ruleValuePath = { rootTag, recordsTag, recordTag, rulesTag, ruleTag, valueTag };
	private final String[] connectionTypePath = { rootTag, recordsTag, recordTag, rulesTag, ruleTag, conditionsTag, connectionTypeTag, };
	private final String[] provisionerTypePath = { rootTag, recordsTag, recordTag, rulesTag, ruleTag, conditionsTag, provisionerTypeTag, };
	private final String[] mediaTypePath = { rootTag, recordsTag, recordTag, rulesTag, ruleTag, conditionsTag, mediaTypeTag, };
	private final String[] applicationTypePath = { rootTag, recordsTag, recordTag, rulesTag, ruleTag, conditionsTag, applicationTypeTag, };
	private final String[] nativeElementPath = { rootTag, recordsTag, recordTag, nativeElementsTag, elementTag, };
	private final String[] nativeRulePath = { rootTag, recordsTag, recordTag, nativeElementsTag, elementTag, rulesTag, ruleTag, };
	private final String[] nativeRuleValuePath = { rootTag, recordsTag, recordTag, nativeElementsTag,
			elementTag, rulesTag, ruleTag, valueTag };
	private final String[] nativeConnectionTypePath = { rootTag, recordsTag, recordTag, nativeElementsTag,
			elementTag, rulesTag, ruleTag, conditionsTag, connectionTypeTag, };
	private final String[] nativeProvisionerTypePath = { rootTag, recordsTag, recordTag, nativeElementsTag,
			elementTag, rulesTag, ruleTag, conditionsTag, provisionerTypeTag, };
	private final String[] nativeMediaTypePath = { rootTag, recordsTag, recordTag, nativeElementsTag, elementTag,
			rulesTag, ruleTag, conditionsTag, mediaTypeTag, };
	private final String[] nativeApplicationTypePath = { rootTag, recordsTag, recordTag, nativeElementsTag,
			elementTag, rulesTag, ruleTag, conditionsTag, applicationTypeTag, };
	private final String[] customElementPath = { rootTag, recordsTag, recordTag, customElementsTag, elementTag,
			rulesTag, ruleTag, };
	private final String[] customRuleValuePath = { rootTag, recordsTag, recordTag, customElementsTag, elementTag,
			rulesTag, ruleTag, valueTag };
	
	/**
	 * Starts empty and grows by one record for each Record start tag.
	 */
	private ArrayList<FilterRecord> filterRecords = new ArrayList<FilterRecord>();
	private FilterRecord currentRecord;
	private FilterRule currentRule;
	private NativeElement currentNativeElement;
	/**
	 * Holds each attribute or text value briefly before it is passed on.
	 */
	private String currentValue;

	public SqmFiltersParser() {
		super();
	}
	
	/**
	 * Matches case-insensitively. Any other value, including a missing attribute, gives a null
	 * type, as does a null string.
	 */
	private SqmFilterUtil.FilterAction toFilterType(String filterType) {
		if (filterType == null)
			return null;
		if (filterType.equalsIgnoreCase(SqmFilterUtil.FilterAction.discard.toString()))
			return SqmFilterUtil.FilterAction.discard;
		else if (filterType.equalsIgnoreCase(SqmFilterUtil.FilterAction.replace.toString()))
			return SqmFilterUtil.FilterAction.replace;
		else
			return null;
	}
	
	private String readAttribute(XmlPullParser xml, String name) {
		return xml.getAttributeValue(null, name);
	}
	
	/**
	 * Creates a new rule and makes it current, so later condition and Value elements attach to it.
	 * The type attribute is mapped through toFilterType, while visibility and dataSource are
	 * stored as read, null when absent.
	 */
	private void parseRule(XmlPullParser xml) {
		currentRule = new FilterRule();
		currentValue = readAttribute(xml, typeAttr);
		currentRule.setType(toFilterType(currentValue));
		currentValue = readAttribute(xml, visibilityAttr);
		currentRule.setVisibility(currentValue);
		currentValue = readAttribute(xml, dataSourceAttr);
		currentRule.setDataSource(currentValue);
	}
	
	/**
	 * Drops the list reference rather than emptying it, so getFilterRecords returns null
	 * afterwards.
	 */
	public void clearFilterRecord() {
		filterRecords = null;
	}

	public ArrayList<FilterRecord> getFilterRecords() {
		return filterRecords;
	}

	protected boolean processXml(XmlPullParser xml) throws XmlPullParserException {
		switch (xml.getEventType()) {
		case XmlPullParser.START_TAG:

			if (isCurrentPath(recordPath)) {
				currentRecord = new FilterRecord();
				// The record is added before its attributes are read; type and collect are stored
				// as raw strings, null when absent.
				filterRecords.add(currentRecord);
				currentValue = readAttribute(xml, typeAttr);
				currentRecord.setType(currentValue);
				currentValue = readAttribute(xml, collectAttr);
				currentRecord.setCollect(currentValue);
			}
			else if (isCurrentPath(rulePath)) {
				parseRule(xml);
				currentRecord.addRule(currentRule);
			}
			else if (isCurrentPath(connectionTypePath) || isCurrentPath(nativeConnectionTypePath)) {
				// Each condition tag picks its own class for the value attribute: ConnectionType
				// gives ConnectionStatusCondition, ApplicationType gives AlwaysFalseCondition,
				// MediaType gives SubTypeCondition and ProvisionerType gives DirectoryCondition.
				currentValue = readAttribute(xml, valueAttr);
				SqmCondition condition = new ConnectionStatusCondition();
				condition.setConditionValue(currentValue);
				// The condition goes to the rule opened last, whichever of the two path forms
				// matched.
				currentRule.addConditions(condition);
			}
			else if (isCurrentPath(applicationTypePath) || isCurrentPath(nativeApplicationTypePath)) {
				currentValue = readAttribute(xml, valueAttr);
				SqmCondition condition = new AlwaysFalseCondition();
				condition.setConditionValue(currentValue);
				currentRule.addConditions(condition);
			}
			else if (isCurrentPath(mediaTypePath)||isCurrentPath(nativeMediaTypePath)) {
				currentValue = readAttribute(xml, valueAttr);
				SqmCondition condition = new SubTypeCondition();
				condition.setConditionValue(currentValue);
				currentRule.addConditions(condition);
			}
			else if (isCurrentPath(provisionerTypePath) || isCurrentPath(nativeProvisionerTypePath)) {
				currentValue = readAttribute(xml, valueAttr);
				SqmCondition condition = new DirectoryCondition();
				condition.setConditionValue(currentValue);
				currentRule.addConditions(condition);
			}
			else if (isCurrentPath(nativeElementPath)) {
				// A native element becomes current for the Rule tags nested under it, and its
				// xpath attribute is stored as read.
				currentNativeElement = new NativeElement();
				currentRecord.addNativeElements(currentNativeElement);
				currentValue = readAttribute(xml, xpathAttr);
				currentNativeElement.setXpath(currentValue);
			}
			else if (isCurrentPath(nativeRulePath)) {
				parseRule(xml);
				currentNativeElement.addRule(currentRule);
			}
			else if (isCurrentPath(customElementPath)) {
				// custom elements are not handled
			}
			else if (isCurrentPath(customRuleValuePath)) {
				// custom rule values are not handled
			}
			break;
		case XmlPullParser.END_TAG:
			// Both Value paths set the text on currentRule, which is the rule opened last by
			// either rule path.
			if (isCurrentPath(ruleValuePath) || isCurrentPath(nativeRuleValuePath)) {
				currentValue = getText();
				currentRule.setValue(currentValue);
			}
			break;
		case XmlPullParser.TEXT:
			break;
		default:
			break;
		}
		return true;
	}

}
