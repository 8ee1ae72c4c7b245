package com.sollevel.events;

/**
 * Base of the connection analytics events; CoreTrackerService routes them to the connection
 * analytics.
 */
public abstract class OMConnectionAnalyticsBaseEvent extends OMEvent
{
}
