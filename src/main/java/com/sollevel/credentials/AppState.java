/*
 * Three app states; UNINITIALIZED is declared before foreground and background.
 */
package com.sollevel.credentials;

public enum AppState 
{
	UNINITIALIZED, 
	FOREGROUND, 
	BACKGROUND;
}
