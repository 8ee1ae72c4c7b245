/*
 * Lists the seven ways a profile can be activated, starting with NONE.
 */
package com.sollevel.credentials;

/*
 * profile activation method
 */

public enum ActivationMethod 
{
    NONE, URL_DRIVEN, USER_DRIVEN, DEFAULT_ACTIVATE, EMAIL, PIN_PROFILEID, WEB_WIZARD;
}
