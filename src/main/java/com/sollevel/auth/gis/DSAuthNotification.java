/*
 * Passes the status to AuthNotification and may keep a terms text, which getTCMsg returns. The
 * one-argument constructor leaves the text unset, while the two-argument one may still be given
 * null.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

/**
 * Result of a DS (SDK) login or logout; carries the response code and, when the SDK asks the
 * user to accept terms and conditions, the T&C text.
 */
public class DSAuthNotification extends AuthNotification
{
    /**
     * Null unless the SDK reported a T&C acceptance request.
     */
    private String tcMessage;

    public DSAuthNotification(int authStatus)
    {
        super(authStatus);
    }

    public DSAuthNotification(int authStatus, String tcMessage)
    {
        super(authStatus);
        this.tcMessage = tcMessage;
    }

    public String getTCMsg()
    {
        return tcMessage;
    }
}
