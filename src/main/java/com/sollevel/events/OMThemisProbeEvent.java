/*
 * Describes a themis probe of one wifi network, with its auth method, accumulator and session id,
 * all fixed at construction. The completion type and the AP response are the only mutable fields.
 * Both start null and are filled through setters, so listeners see null for either one that was
 * not set.
 */
package com.sollevel.events;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.themis.ThemisApResponse;

/**
 * OM Event that is used for notifying the upper layers about the
 * progress of a themis probe of a wifi network.
 */
public class OMThemisProbeEvent extends OMEvent
{
    // Every possible completion type of a themis probe request
    public enum CompletionType{ STARTED, ASSOCIATED, SUCCESSFUL, FAILED, ABORTED };

    // Event members
    private final com.sollevel.conn.wlan.WifiNetwork probingNetwork;
    private final com.sollevel.credentials.AuthMethod authMethod;
    private final CompositeAccumulator accumulator;
    private final String sessionId;
    private CompletionType completionType;
    private ThemisApResponse themisAPResponse;

    public OMThemisProbeEvent( com.sollevel.conn.wlan.WifiNetwork probingNetwork, com.sollevel.credentials.AuthMethod authMethod, CompositeAccumulator accumulator )
    {
       // Delegates with an empty session id, so an event built through this constructor never
       // returns null from getSessionId.
       this(probingNetwork, authMethod, accumulator, "");
    }
    public OMThemisProbeEvent( com.sollevel.conn.wlan.WifiNetwork probingNetwork, com.sollevel.credentials.AuthMethod authMethod, CompositeAccumulator accumulator, String sessionId )
    {
        this.accumulator = accumulator;
        this.probingNetwork = probingNetwork;
        this.authMethod = authMethod;
        this.sessionId = sessionId;
    }

    public CompositeAccumulator getAccumulator()
    {
        return accumulator;
    }

    public com.sollevel.credentials.AuthMethod getAuthMethod()
    {
        return authMethod;
    }
    
    public CompletionType getCompletionType()
    {
        return completionType;
    }

    public com.sollevel.conn.wlan.WifiNetwork getProbingNetwork()
    {
        return probingNetwork;
    }

    public String getSessionId()
    {
        return this.sessionId;
    }

    public ThemisApResponse getThemisAPResponse()
    {
        return themisAPResponse;
    }

    /**
     * The setter does not check the order of states. Any CompletionType, or null, can be set at
     * any time and replaces the previous value.
     */
    public void setCompletionType( CompletionType completionType )
    {
        this.completionType = completionType;
    }
    
    public void setThemisAPResponse( ThemisApResponse themisAPResponse )
    {
        this.themisAPResponse = themisAPResponse;
    }

}
