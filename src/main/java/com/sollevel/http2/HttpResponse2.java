package com.sollevel.http2;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

/*
 Holds the request and response details of an HTTP request.
 */

public class HttpResponse2 implements Serializable {
	/**
	 * Request and response details of one HTTP exchange. Setters are package-private, so only this
	 * package fills in the response data.
	 */
	final private String url;
	private int requestType;
	private String requestTypeName;
	private String targetUri;

	/**
	 * Holding an InputStream means this object cannot actually be serialized while the stream is
	 * set, despite implementing Serializable.
	 */
	private InputStream responseStream;

	/////////////////
	// Response info
	private int responseCode;
	private String redirectUrl;
	
    private int retryCount;
    private String responseBody;
    private String responseMessage;
    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
    	this.responseBody = responseBody;
    }

    private String mimeType;
    private BasicHeader [] apacheHeaders;
    private Map<String, List<String>> requestHeaders;
    private long connectStart;
    private long requestTime;
    private long responseTime;

    /**
     * @param retryCount the retryCount to set
     */
    void setRetryCount(int retryCount) {
    	this.retryCount = retryCount;
    }

    /**
     * @param connectStart the connectStart to set
     */
    void setConnectStart(long connectStart) {
    	this.connectStart = connectStart;
    }

    /**
     * @param responseStream the responseStream to set
     */
    void setResponseStream(InputStream responseStream) {
    	this.responseStream = responseStream;
    }

    /**
     * @param mimeType the mimeType to set
     */
    void setMimeType(String mimeType) {
    	this.mimeType = mimeType;
    }

    /**
     * @param requestHeaders the requestHeaders to set
     */
    void setRequestHeaders(Map<String, List<String>> requestHeaders) {
    	this.requestHeaders = requestHeaders;
    }
    
    /**
     * @return the apacheHeaders
     */
    public BasicHeader [] getApacheHeaders() {
    	return apacheHeaders;
    }

    /**
     * @param apacheHeaders the apacheHeaders to set
     */
    void setApacheHeaders(BasicHeader [] apacheHeaders) {
    	this.apacheHeaders = apacheHeaders;
    }

    /**
     * @param endTime the endTime to set
     */
    void setEndTime(long endTime) {
    	this.endTime = endTime;
    }

    /**
     * @param redirectUrl the redirectUrl to set
     */
    void setRedirectUrl(String redirectUrl) {
    	this.redirectUrl = redirectUrl;
    }

    /**
     * @param requestTime the requestTime to set
     */
    void setRequestTime(long requestTime) {
    	this.requestTime = requestTime;
    }
    
    /**
     * @return the responseMessage
     */
    public String getResponseMessage() {
    	return responseMessage;
    }

    /**
     * @param responseMessage the responseMessage to set
     */
    void setResponseMessage(String responseMessage) {
    	this.responseMessage = responseMessage;
    }

    /**
     * @param responseTime the responseTime to set
     */
    void setResponseTime(long responseTime) {
    	this.responseTime = responseTime;
    }
    
    /**
     * @return the targetUri
     */
    public String getTargetUri() {
    	return targetUri;
    }

    /**
     * @param targetUri the targetUri to set
     */
    void setTargetUri(String targetUri) {
    	this.targetUri = targetUri;
    }
    
    private long endTime;

    private String contentEncoding;
    private int contentLength;
    private long date;
    private long expiration;
    private long ifModifiedSince;
    private long lastModified;

    /**
     * @param contentEncoding the Content-Encoding header value
     */
    void setContentEncoding(String contentEncoding) {
    	this.contentEncoding = contentEncoding;
    }

    /**
     * @param contentLength the Content-Length header value, -1 if unknown
     */
    void setContentLength(int contentLength) {
    	this.contentLength = contentLength;
    }

    /**
     * @param date the Date header value in ms since the epoch, 0 if unknown
     */
    void setDate(long date) {
    	this.date = date;
    }

    /**
     * @param expiration the Expires header value in ms since the epoch, 0 if unknown
     */
    void setExpiration(long expiration) {
    	this.expiration = expiration;
    }

    /**
     * @param ifModifiedSince the request's If-Modified-Since value in ms since the epoch
     */
    void setIfModifiedSince(long ifModifiedSince) {
    	this.ifModifiedSince = ifModifiedSince;
    }

    /**
     * @param lastModified the Last-Modified header value in ms since the epoch, 0 if unknown
     */
    void setLastModified(long lastModified) {
    	this.lastModified = lastModified;
    }

    private Map<String, List<String>> responseHeaders;
    private Throwable throwable;

    public void setHeaderFields(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }


    /**
     * inRequestTypeName must not be null because toString is called on it.
     */
    protected HttpResponse2(int inRequestType, final HttpRequestClient.HttpMethod inRequestTypeName,
        final String url)
    {
        this.requestType = inRequestType;
        this.requestTypeName = inRequestTypeName.toString();
        this.url = url;
    }

    /**
     * This constructor leaves requestType and requestTypeName at their defaults of 0 and null.
     */
    public HttpResponse2(final String url) {
    	this.url = url;
    }

    public Map<String, List<String>> getHeaderFields()
    {
    	return responseHeaders;
    }

    /**
     * all redirect codes are reported as 302
     * @return the responseCode
     */
    public int getResponseCode() {
    	// The raw code is folded, so a caller cannot tell 301 from 307. Any redirect reads as 302;
    	// for example, a stored 308 is returned as 302.
    	switch (responseCode) {
    	case 301:
    	case 302:
    	case 303:
    	case 307:
    	case 308:
    		return HttpStatus.SC_MOVED_TEMPORARILY;
    	default:
    		return responseCode;
    	}
    }

    /**
     * @param responseCode the responseCode to set
     */
    public void setResponseCode(int responseCode) {
    	this.responseCode = responseCode;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    public void setThrowable(Throwable throwable)
    {
        this.throwable = throwable;
    }

    /**
     * @return the url
     */
    public String getURL() {
    	return url;
    }
}
