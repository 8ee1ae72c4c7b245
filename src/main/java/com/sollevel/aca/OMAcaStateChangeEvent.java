/*
 * Event that reports an AcaState together with the migration payload and the ProfileAssignment it
 * concerns; all three are fixed at construction and only read afterwards.
 */
package com.sollevel.aca;

import com.sollevel.credentials.ProfileAssignment;
import com.sollevel.events.OMEvent;

public class OMAcaStateChangeEvent extends OMEvent
{
	/**
	 * The five states an event can report; the event stores whichever one the sender passes and
	 * does not check it.
	 */
	public enum AcaState{aca_success, aca_deactivated, aca_user_suspended_deactivated, reverted_to_manual_assigned, aca_reissue_success};
	
	private AcaState acaState;
	private ProfileAssignment credType;
	private AcaMigration payload;

	public OMAcaStateChangeEvent(AcaState eState, AcaMigration payload, ProfileAssignment creds)
	{		
		this.payload = payload;
		acaState = eState;
		credType = creds;
	}
	
	public AcaState getAcaState()
	{
		return acaState;
	}
	
	public ProfileAssignment getCredType()
	{
		return credType;
	}	
	
	public AcaMigration getPayload()
	{
		return this.payload;
	}
}
