/*
 * Adds only a distinct type and passes the status straight to AuthNotification.
 */
package com.sollevel.auth.flt1;

import com.sollevel.auth.AuthNotification;

/**
 * Result of an FLT1 activation; carries the response code only.
 */
public class FLT1AuthNotification extends AuthNotification
{
    public FLT1AuthNotification(int authStatus)
    {
        super(authStatus);
    }
}
