/*
 * One-shot authentication timer. start arms a java.util.Timer that calls listener.onAuthTimeout
 * after the configured seconds, and stop cancels it. Calling start again restarts the countdown
 * with a fresh Timer.
 */
package com.sollevel.auth;

import com.sollevel.l.logging.ConnectionLogger;

import java.util.Timer;
import java.util.TimerTask;

public class AuthTimeout 
{
	private AuthTimeoutListener listener;
	private Timer timer;
	/**
	 * Converted to milliseconds in start; zero makes the callback run almost at once.
	 */
	private int timeoutSeconds = 0;
	
	public AuthTimeout(AuthTimeoutListener listener, int seconds)
	{
		this.listener = listener;
		this.timeoutSeconds = seconds;
	}
	
	/**
	 * Each call cancels any previous Timer and creates a new one; the callback runs on the
	 * timer's thread.
	 */
	public void start() 
	{
		if(timer != null)
		{
			// A cancelled Timer cannot schedule more tasks, so start always creates a new one
			// after cancelling.
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
    		@Override
			public void run() 
    		{
    			ConnectionLogger.error(TAG, "<Auth timeout signalled!!!>");
		        listener.onAuthTimeout();
    		}
    	}, timeoutSeconds*MS_PER_SECOND);			
		ConnectionLogger.info(TAG, "<Authentication timeout started>");
	}
	
	public void stop() 
	{
		String s;
		if(timer == null)
		{
			s = "<Authentication timeout stop ignored -timer not set>";
		}
		else
		{
			timer.cancel();
			// Clearing the field makes a later stop log that it was ignored.
			timer = null;
			s = "<Authentication timeout stopped>";
		}
		ConnectionLogger.info(TAG, s);
	}
	private static final String TAG = "OM.AuthTimeout";
	private static final int MS_PER_SECOND = 1000;
}
