package com.sollevel.auth.gc.states;

import java.net.HttpURLConnection;

import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.device.StringUtils;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachine;

/**
 * GC lookup state that follows a 302 redirect when no GIS tags are found.
 */
public class LookupState extends com.sollevel.auth.gis.state.LookupState
{
    
    /**
     * Constructs the LookupState just as in the parent class and sets the field label.
     *
     * @param parent  This State's parent State
     */
    public LookupState(StateMachine parent)
    {
        super("GCLookupState",parent);
    }

    /**
     * If there are no GIS tags in the result and the response code is 302, the
     * redirect counter is incremented and the lookup continues at the redirect URL.
     * Any other response code is handled by the parent class.
     *
     * @param httpResponse http response returned from GIS.
     */
    @Override
    protected void handleNoGisTags(HttpResponse2 httpResponse)
    {
        // Only a 302 is handled here; every other code without GIS tags goes to the parent.
        if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            // Counted before the Location check, so a 302 without a location still counts.
            if (redirectLimitExceeded())
            {
                return;
            }
            GisUtil gisUtil = new GisUtil(label);
            String locationValue = gisUtil.getRedirectURL(httpResponse);
            if (StringUtils.isNullOrEmpty(locationValue))
            {
                // this is an invalid state.  We got a temporary redirect, but no location header.
                ConnectionLogger.logDiagInfoEx(label, "Error: 302 Location header not found");
                // A 302 without a usable location is reported as 17302.
                notifyLookupFailure(17302);
            }
            else
            {
                super.continueLookup( locationValue );
            }
            return;
        }
        super.handleNoGisTags(httpResponse);
    }

  }
