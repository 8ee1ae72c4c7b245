package com.sollevel.http;

/**
 * Callback for completed HTTP requests
 *
 */
public interface HttpCallback {
    /**
     * Standard callback method with completed request
     * @param response the completed request
     */
    public void httpInterfaceCallback(Request2 response);
}
