/*
 * Builds a list of manufacturer exclusions from a CMPolicy/ProbeConfig/ExcludeModels document, one
 * pull-parser event per call. A Manufacturer start tag opens currentManufacturer, a Models start
 * tag opens a fresh currentModels list, and each Model start tag appends one ExcludedModel to that
 * list. Closing Models attaches the list to the open manufacturer, and closing Manufacturer moves
 * it into manufacturers, which getManufacturers returns.
 */
package com.sollevel.config;

import com.sollevel.device.StringUtils;
import com.sollevel.policy.ProbePolicy.ManufacturerExclusion;
import com.sollevel.policy.ProbePolicy.ManufacturerExclusion.ExcludedModel;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExcludeModelsXmlParser extends BaseXmlParser {
	private final static String[] manufacturerPath = new String[] { "CMPolicy",
			"ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer" };
	private final static String[] modelsPath = new String[] { "CMPolicy",
			"ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer",
			"Models" };
	private final static String[] modelPath = new String[] { "CMPolicy",
			"ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer",
			"Models", "Model" };
	/**
	 * Finished manufacturers in document order; getManufacturers hands out this same list, so read
	 * it once parsing has ended.
	 */
	private List<ManufacturerExclusion> manufacturers = new ArrayList<ManufacturerExclusion>();
	private ManufacturerExclusion currentManufacturer;
	private List<ExcludedModel> currentModels;

	private String getAttributeValue(XmlPullParser parser, String attribute) {
		return parser.getAttributeValue(null, attribute);
	}

	public List<ManufacturerExclusion> getManufacturers() {
		return manufacturers;
	}

	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {
		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(manufacturerPath)) {
				String name = getAttributeValue(parser, "name");
				String excludeAllAttr = getAttributeValue(parser,
						"excludeAll");
				boolean excludeAll = false;
				// A missing attribute or any value other than "true" in any letter case leaves
				// excludeAll false, so "TRUE" gives true while "yes" or "1" give false.
				if (!StringUtils.isNullOrEmpty(excludeAllAttr)) {
					excludeAll = excludeAllAttr.equalsIgnoreCase("true");
				}
				currentManufacturer = new ManufacturerExclusion(name,
						excludeAll);
			} else if (isCurrentPath(modelsPath)) {
				currentModels = new ArrayList<ManufacturerExclusion.ExcludedModel>();
			} else if (isCurrentPath(modelPath)) {
				ExcludedModel model = new ExcludedModel();
				model.setName(getAttributeValue(parser, "name"));
				String minOsAttr = getAttributeValue(parser, "minOSVersion");
				if (!StringUtils.isNullOrEmpty(minOsAttr)) {
					// Integer.valueOf throws NumberFormatException for text such as "4.4" or
					// "abc", and it propagates out of processXml; a missing or empty attribute
					// leaves the bound unset.
					model.setMinOsVersion(Integer.valueOf(minOsAttr));
				}
				String maxOsAttr = getAttributeValue(parser, "maxOSVersion");
				if (!StringUtils.isNullOrEmpty(maxOsAttr)) {
					model.setMaxOsVersion(Integer.valueOf(maxOsAttr));
				}
				currentModels.add(model);
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(manufacturerPath)) {
				if (currentManufacturer != null) {
					manufacturers.add(currentManufacturer);
					currentManufacturer = null;
				}
			} else if (isCurrentPath(modelsPath) && currentManufacturer != null) {
				// Nesting puts this Models close before the enclosing Manufacturer close, so the
				// models are attached before the manufacturer is added to manufacturers.
				currentManufacturer.addModels(currentModels);
				currentModels = null;
			}
			break;
		}
		return true;
	}

	@Override
	public String toString() {
		return manufacturers.toString();
	}
}
