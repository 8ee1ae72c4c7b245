/*
 * Builds the XML text of one connection record by composing attribute fragments from the
 * SqmConnectionRecord base class. Small helpers each fill a StringBuffer with a group of
 * attributes; getFormattedRecord nests them into a wifi section, adds client, company, SDK and
 * stage elements, appends an optional geoLocation section, and wraps the result in the base class
 * header and footer.
 */
package com.sollevel.diagnostics;

import android.content.Context;

import com.sollevel.config.UserPreferences;
import com.sollevel.device.StringUtils;
import com.sollevel.osplugin.location.LocationUtils;

/**
 * Subclass of SqmConnectionRecord containing extra methods for formatting the details to XML
 */
class ConnectionRecord extends SqmConnectionRecord {

    private String wifiXml() {
        StringBuffer sb = new StringBuffer(1000);

        addAttribute(sb, "loginString");
        addAttribute(sb, "clientMacAddress");
        addAttribute(sb, "accessPointMacAddress");
        addAttribute(sb, "ssid");
        addAttribute(sb, "locationDescription");
        addAttribute(sb, "locationGroupId");
        addAttribute(sb, "locationId");
        addAttribute(sb, "loginUrl");
        addAttribute(sb, "securityMode");
        addAttribute(sb, "accessProcedure");

        addAttribute(sb, "authMethod");
        addAttribute(sb, "directoryId");
        addAttribute(sb, "signalStrength");

        appendRawElement(sb, "gisReplyMessage");

        return sb.toString();
    }

    private String locationClassXml() {
        StringBuffer sb = new StringBuffer(1000);

        addAttribute(sb, "locClass");

        return sb.toString();
    }

    private String linkXml() {
        StringBuffer sb = new StringBuffer(1000);

        addAttribute(sb, "linkSpeed");

        // frequency is appended only when the record holds a non-empty value for it, while
        // linkSpeed is always passed to addAttribute.
        if(!StringUtils.isNullOrEmpty(getAttribute("frequency"))) {
            addAttribute(sb, "frequency");
        }
        return sb.toString();
    }

    private String gpsXml() {
        StringBuffer sb = new StringBuffer(1000);

        addAttribute(sb, "latlong");
        addAttribute(sb, "source");

        return sb.toString();
    }

    private String geoLocationXml(Context context, String accessProcedure) {
        String returnString = "";
        String gpsStr = gpsXml();
        // The geoLocation element is emitted only when some location provider is enabled, an
        // access procedure was recorded and the GPS fragment is non-empty; otherwise the empty
        // string makes the last placeholder of the connection section vanish.
        if (LocationUtils.isAnyProviderEnabled(context) &&
                !StringUtils.isNullOrEmpty(accessProcedure)  &&
                !StringUtils.isNullOrEmpty(gpsStr)) {
            returnString = String.format("<geoLocation>\n%s</geoLocation>\n",gpsStr);
        }
        return returnString;
    }

    @Override
    public String getFormattedRecord(Context context) {

        // The common record attributes
        String connStr = buildAttributes();

        // The Wi-Fi attributes
        String wifiStr = wifiXml();

        String accessProcedure = getAttribute("accessProcedure");

        // The <wifi> section
        String wifiSection = String.format(" <wifi>\n%s%s%s%s</wifi>\n", connStr, wifiStr,
                locationClassXml(), linkXml());

        // The clientId timestamp comes from the stored user preferences, not from the record,
        // while the clientId value itself is a record attribute.
        UserPreferences up = UserPreferences.getInstance(context);

        String connSection = String.format("<connection>%s%s%s%s%s%s</connection>\n\n",
            String.format(" <clientId timestamp=\"%s\">%s</clientId>\n", up.getClientIDTimestamp(), getAttribute("clientId")),
            String.format(" <companyId>%s</companyId>\n", getAttribute("companyid")),
            String.format(" <sdkVersion>%s</sdkVersion>\n", getAttribute("sdkVersion")),
            String.format(" <stage>%s</stage><index>%s</index>\n", getAttribute("stage"), getAttribute("index")),
            wifiSection, geoLocationXml(context, accessProcedure));

        // Header and footer come from the base class and surround the single connection element.
        return getXMLHeader() + connSection + getXMLFooter();
    }
}
