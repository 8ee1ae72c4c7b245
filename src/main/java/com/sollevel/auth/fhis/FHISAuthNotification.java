/*
 * Adds only its own type to AuthNotification, so handlers can tell an FHIS result by its class.
 */
package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthNotification;

/**
 * Result of an FHIS login; carries the response code only.
 */
public class FHISAuthNotification extends AuthNotification
{
    public FHISAuthNotification(int authStatus)
    {
        super(authStatus);
    }
}
