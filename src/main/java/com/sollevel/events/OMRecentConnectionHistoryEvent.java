/*
 * Wraps a single NetworkRecord for a recent connection and returns it through getConnectionRecord.
 */
package com.sollevel.events;

import com.sollevel.config.NetworkRecord;

public class OMRecentConnectionHistoryEvent extends OMEvent
{
    private NetworkRecord connectionRecord;

    public OMRecentConnectionHistoryEvent(NetworkRecord connectionRecord)
    {
        this.connectionRecord = connectionRecord;
    }

    public NetworkRecord getConnectionRecord()
    {
        return connectionRecord;
    }
}
