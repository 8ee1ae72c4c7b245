package com.sollevel.events;

/**
 * Log collection has finished and the logs can be uploaded. It carries no data.
 */
public class OMUploadLogsEvent extends OMEvent
{
}
