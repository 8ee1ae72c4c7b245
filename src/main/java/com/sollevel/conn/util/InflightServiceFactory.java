/*
 * Chooses the in-flight provider for a connection's auth method: FLT1 builds a
 * PortalInflightService from the portal status and aircraft connection-state URLs, and GC builds a
 * GogoInflightService from the service status and flight info URLs plus the context.
 */
package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.config.PolicyUrl;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.AuthMethod;

/**
 * Factory class for instantiating InflightService based on the connection method (AuthMethod)
 * and the policy url parameters
 */
public final class InflightServiceFactory
{
    public static InflightService createInflightServiceInstance(AuthMethod authMethod, PolicyUrlMap policyUrls,
                                                                Context context)
    {
        InflightService inflightService = null;
        // Null inputs return null before the switch, which would throw on a null enum.
        if (authMethod != null && policyUrls != null) {
            switch (authMethod) {
                case FLT1:
                    PolicyUrl portalStatusUrl = policyUrls.getPortalStatusUrl();
                    PolicyUrl aircraftConnStateUrl = policyUrls.getAircraftConnStateUrl();
                    inflightService = new PortalInflightService(portalStatusUrl, aircraftConnStateUrl);
                    break;
                case GC:
                    PolicyUrl serviceStatusUrl = policyUrls.getServiceStatusUrl();
                    PolicyUrl flightInfoUrl = policyUrls.getFlightInformation();
                    inflightService = new GogoInflightService(serviceStatusUrl, flightInfoUrl, context);
                    break;
                // Any other auth method leaves the result null, so callers must handle a missing
                // service.
                default:
                    // no known provider
            }
        }
        return inflightService;
    }
}
