package com.stripe.android.a;

/**
 * Abstract superclass of exceptions that occur while processing a request,
 * carrying the request id and status code.
 */
public abstract class h extends Exception {
    private String a;
    private Integer b;

    public h(String message, String requestId, Integer statusCode) {
        // No cause is attached; the other constructor carries one.
        super(message, (Throwable) null);

        this.a = requestId;
        this.b = statusCode;
    }

    public h(String message, String requestId, Integer statusCode, Throwable e) {
        super(message, e);

        this.b = statusCode;
        this.a = requestId;
    }

    /**
     * Gets the ID of the failed request.
     */
    public String getRequestId() {
        return a;
    }

    /**
     * Gets the status code of the failed request.
     */
    public Integer getStatusCode() {
        return b;
    }

    /**
     * Appends the request id only when present, e.g. "...; request-id: abc".
     */
    @Override
    public String toString() {
        String requestIdSuffix = a != null ? "; request-id: " + a : "";
        return super.toString() + requestIdSuffix;
    }
}
