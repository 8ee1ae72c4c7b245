/*
 * Reports why association with a network failed and maps that reason to a numeric failure code.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.ConnectFailure;
import com.sollevel.credentials.ConnectionTrigger;

public class AssociationFailureEvent extends ConnectionEvent {
	protected final ConnectFailure associationFailureReason;
	/**
	 * This class has no setter for it, so IsCredFromApi returns false for every instance.
	 */
	private boolean credFromApi = false; /* true if credential is from API, otherwise false */

	public AssociationFailureEvent(ConnectFailure failureReason,
			ConnectionTrigger mode, ConnectionInfo network) {
		super(mode, network);
		associationFailureReason = failureReason;
	}

	public boolean IsCredFromApi()
	{
		return credFromApi;
	}

	public ConnectFailure getAssociationFailureReason() {
		return associationFailureReason;
	}


    /**
     * Maps FAILED_TO_OBTAIN_IP to 19002, EAP_AUTHENTICATION_FAILURE to 21001 and
     * EAP_CERTIFICATE_FAILURE to 21002; every other reason becomes 19001. The reason must not be
     * null, because a switch on a null enum throws NullPointerException.
     */
    public int getFailureCode()
    {
        int errorCode;

        switch(associationFailureReason)
        {
           case FAILED_TO_OBTAIN_IP:
                errorCode = 19002;
                break;

            case EAP_AUTHENTICATION_FAILURE:
                errorCode = 21001;
                break;

            case EAP_CERTIFICATE_FAILURE:
                errorCode = 21002;
                break;
            default:
                errorCode = 19001;
            break;
        }

        return errorCode;
    }

}
