package com.sollevel.events;

/**
 * Base of the events about a change of the provisioned profile (activation, network update, profile
 * replace); CoreTrackerService routes them to the profile-change analytics.
 */
public abstract class OMProfileChangeEvent extends OMEvent
{
}
