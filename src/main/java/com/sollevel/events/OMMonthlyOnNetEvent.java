package com.sollevel.events;

/**
 * OM Event that contains information about OnNet
 * usage for the month.
 */
public class OMMonthlyOnNetEvent extends OMConnectionAnalyticsBaseEvent
{
    /**
     * Stored with no getter; receivers in other packages cannot read it.
     */
    private final String month;
    
    public OMMonthlyOnNetEvent( String month )
    {
        this.month = month;
    }
}
