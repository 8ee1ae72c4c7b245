package com.sollevel.analytics;

import com.sollevel.events.OMEvent;

abstract public class ReceiverEventThread extends EventThread 
{    
	/**
	 * Subclasses supply registerReceivers, which runs every time start() is called.
	 */
	public ReceiverEventThread(String name)
    {
		super(name);
	}

	@Override
	protected abstract void onEvent(OMEvent event);

	@Override
	public void start()
    {
        // The thread and handler come first so that receivers never post to a missing handler.
        super.start();
		registerReceivers();
	}
 
    /**
     * Registers the event receivers; called once the thread has started.
     */
	abstract protected void registerReceivers();
	
}
