package com.stripe.android.a;

/**
 * Abstract superclass of exceptions that occur while processing a request,
 * carrying the request id and status code.
 */
public abstract class h extends Exception {
    private String requestId;
    private Integer statusCode;

    public h(String message, String requestId, Integer statusCode) {
        // No cause is attached; the other constructor carries one.
        super(message, (Throwable) null);

        this.requestId = requestId;
        this.statusCode = statusCode;
    }

    public h(String message, String requestId, Integer statusCode, Throwable e) {
        super(message, e);

        this.statusCode = statusCode;
        this.requestId = requestId;
    }

    /**
     * Gets the ID of the failed request.
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Gets the status code of the failed request.
     */
    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Appends the request id only when present, e.g. "...; request-id: abc".
     */
    @Override
    public String toString() {
        String requestIdSuffix = requestId != null ? "; request-id: " + requestId : "";
        return super.toString() + requestIdSuffix;
    }
}
