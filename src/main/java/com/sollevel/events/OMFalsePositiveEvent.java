package com.sollevel.events;

/**
 * An event that indicates an object has an issue, but appears fine
 */

public class OMFalsePositiveEvent extends OMEvent {
    /**
     * Package-private and without getters, so only same-package code reads these.
     */
    String reason;
    String name;

    public OMFalsePositiveEvent(String objectName, String reason) {
        this.name = objectName;
        this.reason = reason;
    }
}
