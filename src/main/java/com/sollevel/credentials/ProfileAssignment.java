/*
 * How a profile was assigned: automatically, by migration, or manually.
 */
package com.sollevel.credentials;

public enum ProfileAssignment {

    AUTO_ASSIGNED,
    ACA_MIGRATED,
    MANUAL_ASSIGNED;

}
