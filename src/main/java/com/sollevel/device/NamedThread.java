/*
 * Thread subclass that only passes its three constructors through to Thread's matching ones.
 */
package com.sollevel.device;

public class NamedThread extends Thread {
	
	public NamedThread(Runnable target) { 
		super(target);
	}
	
	public NamedThread(Runnable target, String name) { 
		super(target, name);
	}
	
	public NamedThread(String name) { 
		super(name);
	}
}
