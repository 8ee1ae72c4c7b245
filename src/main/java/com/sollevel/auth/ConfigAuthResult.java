/*
 * An AmIOnResponse that hands the raw HTTP response and the AmIOnEntry list to its superclass and
 * keeps three XML response strings itself. The configuration XML is read back through
 * getConfigResponse.
 */
package com.sollevel.auth;

import com.sollevel.device.AmIOnEntry;
import com.sollevel.http2.HttpResponse2;

import java.util.ArrayList;

public class ConfigAuthResult extends AmIOnResponse
{
    private final String configResponse;
    private final String secondaryValue;
    private final String tertiaryValue;

    public ConfigAuthResult(HttpResponse2 rawResponse, String configXMLResponse,
                            String iSeelXMLResponse, String dictXMLResponse,
                            ArrayList<AmIOnEntry> amIOnEntries)
    {
        super(rawResponse, amIOnEntries);
        configResponse = configXMLResponse;
        secondaryValue = iSeelXMLResponse;
        tertiaryValue = dictXMLResponse;
    }

    public String getConfigResponse()
    {
        return configResponse;
    }
}
