package com.sollevel.events;

/**
 * OM Event that is used for 
 * notifying the upper layers whether the device is moving.
 */
public class DeviceMovingEvent extends OMEvent
{
    /**
     * Carried for receivers of the event; this class exposes no getter for it.
     */
    private boolean moving;

    public DeviceMovingEvent( boolean moving )
    {
        this.moving = moving;
    }
}
