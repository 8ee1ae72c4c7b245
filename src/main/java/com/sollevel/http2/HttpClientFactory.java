package com.sollevel.http2;

/**
 * Builds HTTP clients. The Apache variants pass null as the first constructor argument, and the
 * URLConnection variant uses this package's HttpRequestClient.
 */
public final class HttpClientFactory
{
    /**
     * Creates a new HttpRequestClient for the given user agent
     * @return HttpRequestClient
     */
    public com.sollevel.http.HttpRequestClient getApacheInstance(String userAgentString) {
    	return new com.sollevel.http.HttpRequestClient(null, userAgentString);
    }

    /**
     * Creates a new HttpRequestClient with pre-determined cipher suites.
     *
     * @param cipherSuites Array containing cipher suites to be used.
     * @return HttpRequestClient
     */
    public com.sollevel.http.HttpRequestClient getApacheInstance(String userAgentString, String cipherSuites[]) {
    	return new com.sollevel.http.HttpRequestClient(null, userAgentString, cipherSuites);
    }

    /**
     * Creates a new HttpRequestClient using HttpUrlConnection
     * @return HttpRequestClient
     */
    public HttpRequestClient getURLConnectionInstance() {
    	return new HttpRequestClient();
    }
}
