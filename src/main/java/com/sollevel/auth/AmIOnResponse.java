/*
 * Pairs an HTTP response with a list of AmIOnEntry values, plus a flag that is only set afterwards
 * through setLoginAfterAmIon. Fields that a constructor does not set stay null or false.
 */
package com.sollevel.auth;

import com.sollevel.device.AmIOnEntry;
import com.sollevel.http2.HttpResponse2;

import java.util.ArrayList;

public class AmIOnResponse
{
	protected HttpResponse2					response;
	protected ArrayList<AmIOnEntry> amIOnList;
	protected boolean				loginAfterAmIon;

	public AmIOnResponse()
	{
	}

	public AmIOnResponse(HttpResponse2 response, ArrayList<AmIOnEntry> amIOnList)
	{
		this.response = response;
		this.amIOnList = amIOnList;
	}

	/**
	 * With this constructor the response stays null, so getResponse returns null.
	 */
	public AmIOnResponse(ArrayList<AmIOnEntry> amIOnList)
	{
		this.amIOnList = amIOnList;
	}

	public ArrayList<AmIOnEntry> getAmIOnList()
	{
		return amIOnList;
	}

	public HttpResponse2 getResponse()
	{
		return response;
	}
	
	public boolean isLoginAfterAmIon() {
		return loginAfterAmIon;
	}
	
	public void setLoginAfterAmIon(boolean b) {
		loginAfterAmIon = b;
	}
}
