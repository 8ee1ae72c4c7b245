package com.sollevel.events;

/**
 * Sent by CMPolicyManager once every policy has been loaded. It carries no data.
 */
public class OMPolicyLoadedEvent extends OMEvent
{
}
