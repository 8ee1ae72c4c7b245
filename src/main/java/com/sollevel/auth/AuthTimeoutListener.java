/*
 * Callback that AuthTimeout runs on its timer thread once the timeout elapses.
 */
package com.sollevel.auth;

public interface AuthTimeoutListener
{
	public void onAuthTimeout();
}
