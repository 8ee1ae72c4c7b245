/*
 * Carries an AcaMigrationManager.AcaMigrationResponse to listeners. The constructor stores the
 * reference it is given, and the getter returns that same reference rather than a copy.
 */
package com.sollevel.events;

import com.sollevel.aca.AcaMigrationManager;

/**
 * Broadcast event that wraps an AcaMigrationResponse object
 */
public class OMAcaMigrationResponseEvent extends OMEvent
{
    private AcaMigrationManager.AcaMigrationResponse acaMigrationResponse;

    public OMAcaMigrationResponseEvent( AcaMigrationManager.AcaMigrationResponse acaMigrationResponse)
    {
        this.acaMigrationResponse = acaMigrationResponse;
    }

    public AcaMigrationManager.AcaMigrationResponse getAcaMigrationResponse()
    {
        return acaMigrationResponse;
    }

}
