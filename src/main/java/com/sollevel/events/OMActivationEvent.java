package com.sollevel.events;

/**
 * OM Event that is used for notifying the upper layers that an activation is completed.
 */
public class OMActivationEvent extends OMProfileChangeEvent
{
    /**
     * True when the activation succeeded; kept separate from the method used.
     */
    private final boolean result;
    private final com.sollevel.credentials.ActivationMethod type;

    private final boolean bundle;
    
    /**
     * All three values are final and fixed at construction.
     */
    public OMActivationEvent( com.sollevel.credentials.ActivationMethod type, boolean result, boolean bundle )
    {
        this.type = type;
        this.result = result;
        this.bundle = bundle;
    }

    public boolean getResult()
    {
        return result;
    }

    public com.sollevel.credentials.ActivationMethod getType()
    {
        return type;
    }

	public boolean isBundle() {
		return bundle;
	}
}
