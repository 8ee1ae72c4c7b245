package com.sollevel.events;

import com.sollevel.accumulator.CompositeAccumulator;

/**
 * Pairs an analytics kind, either INR or FHIS, with a CompositeAccumulator. Both fields are final
 * and set once in the constructor.
 */
public class OMConnectionAnalyticsEvent extends OMConnectionAnalyticsBaseEvent
{
    public static enum AnalyticsType { INR, FHIS };

    private final AnalyticsType analyticsType;
    private final CompositeAccumulator accumulator;

    public OMConnectionAnalyticsEvent( AnalyticsType analyticsType, CompositeAccumulator accumulator )
    {
        this.analyticsType = analyticsType;
        this.accumulator = accumulator;
    }

}
