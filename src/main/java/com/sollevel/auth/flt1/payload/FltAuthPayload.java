/*
 * Holds the inputs of one authentication attempt: the activate-device and activation-state URLs,
 * fixed at construction, and credentials filled in later.
 */
package com.sollevel.auth.flt1.payload;

import com.sollevel.config.PolicyUrl;
import com.sollevel.statemachine.Payload;

public class FltAuthPayload extends Payload
{
    private final PolicyUrl activateDeviceUrl;
    private final PolicyUrl activationStateUrl;
    private String nai;
    private String password;
    private String[] extras;

    public FltAuthPayload(PolicyUrl deviceUrl, PolicyUrl stateUrl, String[] extras) {
    	activateDeviceUrl = deviceUrl;
    	activationStateUrl = stateUrl;
    	this.extras = extras;
    }
    
    public PolicyUrl getActivateDeviceUrl() {
		return activateDeviceUrl;
	}

	public PolicyUrl getActivationStateUrl() {
		return activationStateUrl;
	}
	
    public String getNai() {
		return nai;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Must be called before the authenticating state runs, otherwise getNai and getPassword return
	 * null; calling it again replaces both values.
	 */
	public void setUserCreds(String id, String password) { 		
    	this.nai = id;
    	this.password = password;
    }
}
