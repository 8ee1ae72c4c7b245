/*
 * Two credential kinds; TypedNaiTemplate stores one beside its normalized format.
 */
package com.sollevel.credential;

public enum CredentialType
{
    USER_SPECIFIED,
    DEFINED_SOURCE,
}
