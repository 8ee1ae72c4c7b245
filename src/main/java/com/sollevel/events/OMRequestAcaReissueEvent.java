package com.sollevel.events;

/**
 * Asks the ACA migration manager to reissue the ACA credentials. It carries no data.
 */
public class OMRequestAcaReissueEvent extends OMEvent
{
}
