/*
 * Holds two flags, active and verified, both starting false.
 */
package com.sollevel.provisioning.model;

public class StatusFlags {
    public boolean active = false;

    public boolean verified = false;

}
