package com.sollevel.events;

/**
 * The minimum Themis ranking has changed, so the network list must be refreshed. It carries no
 * data.
 */
public class OMMinThemisRankingChangedEvent extends OMEvent
{
}
