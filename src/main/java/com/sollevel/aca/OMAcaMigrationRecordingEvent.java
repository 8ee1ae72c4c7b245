/*
 * Event that carries one AcaMigration request and response pair, set at construction and returned
 * unchanged.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

public class OMAcaMigrationRecordingEvent extends OMEvent
{
	private AcaMigration payload;

	public OMAcaMigrationRecordingEvent(AcaMigration payload)
	{		
		this.payload = payload;
	}
	
	public AcaMigration getPayload()
	{
		return this.payload;
	}
}
