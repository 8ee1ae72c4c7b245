/*
 * Payload that carries one poll URL, fixed at construction; the field is protected so subclasses
 * can read it directly.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

public class PollPayload extends Payload 
{
    protected final String pollURL;
    
    public PollPayload(String pollURL) 
    {
        this.pollURL = pollURL;
    }

    public String getPollURL() 
    {
        return pollURL;
    }
}
