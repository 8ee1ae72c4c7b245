/*
 * Carries a single integer error code for a web view status, set once at construction.
 */
package com.sollevel.events;

public class OMFhisWebViewStatusEvent extends OMEvent {

    int errorCode;

    public OMFhisWebViewStatusEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

}
