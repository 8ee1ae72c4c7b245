/*
 * Sends one HTTP request at a time through an Apache DefaultHttpClient and keeps its outcome
 * (status code, body, response headers, final host) in instance fields for callers to read
 * afterwards. A send method stores a Request2, then runs executeRequest either inline when sync is
 * set or on a new named thread through run(). executeRequest builds a GET, POST or PUT from that
 * Request2 and the queued settings, executes it, decodes plain or gzip bodies, and turns failures
 * into negative status codes. A GET that fails with a protocol error is tried once more through a
 * URLConnection-based client. Asynchronous requests that were not aborted end by notifying the
 * callback and then the base-class handler.
 */
package com.sollevel.http;

import com.sollevel.device.AppConstants;
import com.sollevel.device.Logger2;
import com.sollevel.device.NamedThread;
import com.sollevel.device.StringUtils;
import com.sollevel.http2.BaseHttpClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.HttpUtils;
import com.sollevel.http2.ResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Fields used here but not declared in this class (responseHeaders, handler, connectTimeout,
 * readTimeout, followHttpRedirects) come from BaseHttpClient. All per-request results live in
 * instance fields, so each new request overwrites the previous one's results.
 */
public class HttpRequestClient extends BaseHttpClient implements Runnable {

    private HttpCallback callback;
    private String userAgent;
    private static String contentEncodingHeader = "Content-Encoding";
    private static String logTag = "OM.OMHttpClient";
    private static String threadName = "OM.OMHttpClient";
    private static String contentTypeHeader = "Content-Type";
    private static String formUrlEncodedType = "application/x-www-form-urlencoded";
    private static String acceptEncodingHeader = "Accept-Encoding";

    private Request2 requestInfo = null;
    private String exceptionMessage;
    private String responseData;
    private int statusCode;
    /**
     * Indexed by Request2's request method: 0 GET, 1 POST, 2 HEAD, 3 PUT. The lookup happens
     * before the try block in executeRequest, so an index outside 0 to 3 throws out of the method
     * and no callback runs.
     */
    private static String[] httpMethods = {"GET", "POST", "HEAD", "PUT"};
    /**
     * Set to 0 when executeRequest starts its work and back to 1 in its finally block.
     */
    private int requestRunning = 1;
    /**
     * Built once per instance by initHttpClient, so its cookie store carries cookies from one
     * request to the next until clearCookies runs.
     */
    DefaultHttpClient httpClient = null;
    HttpUriRequest request;
    private boolean aborted = false;
    private boolean timedOut = false;
    private boolean connectionReset = false;
    private boolean sslFailed = false;
    private SslHelper sslHelper;
    /**
     * Sent as Content-Type on every method, GET included. A PUT file upload also uses it as the
     * FileEntity content type.
     */
    private String contentType = formUrlEncodedType; // default
    /**
     * Extra headers for the next request only: executeRequest copies each entry onto the request
     * and removes it from the map as it goes.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Only the exact value "gzip" has an effect, and only on GET requests, where it is sent as
     * Accept-Encoding.
     */
    private String contentEncoding = null;
    private boolean logCookies = false;
    private boolean logUrl = true;
    private boolean logPostData = false;
    private boolean logResponseData = true;
    /**
     * Reset to "" for each request and filled only when allowHtmlRedirect is on and the final host
     * yields a non-empty URI.
     */
    private String targetUri;
    private boolean allowHtmlRedirect = false;
    private String[] tlsProtocols;
    private boolean printStackTrace = true;

    /**
     * Each constructor sets userAgent and tlsProtocols before calling initHttpClient, because
     * initHttpClient reads both of them.
     */
    public HttpRequestClient(HttpCallback cbIn, String userAgentIn) {
        callback = cbIn;
        userAgent = userAgentIn;
        tlsProtocols = null;
        initHttpClient();
    }

    public HttpRequestClient(HttpCallback cbIn, String userAgentIn, boolean throwExceptionOnTimeout) {
        callback = cbIn;
        userAgent = userAgentIn;
        tlsProtocols = null;
        initHttpClient();
    }

    /**
     * tlsProtocols is handed to SslHelper when the client is built. The other constructors pass
     * null.
     */
    public HttpRequestClient(HttpCallback cbIn, String userAgentIn, String[] tlsProtocolsIn) {
        callback = cbIn;
        userAgent = userAgentIn;
        tlsProtocols = tlsProtocolsIn;
        initHttpClient();
    }

    /**
     * Repeats a GET through the URLConnection client from HttpClientFactory, copying the headers
     * of the Apache request that just failed. It reads the field request, so it must run only
     * after executeRequest has built that request. On any exception it logs and returns null.
     */
    private HttpResponse2 fetchWithUrlConnection(final String url) {
        try {
            com.sollevel.http2.HttpRequestClient httpClientNew = new HttpClientFactory().getURLConnectionInstance();
            Header[] headers = request.getAllHeaders();
            HttpHeaders httpHeaders = new HttpHeaders();

            httpHeaders.addHeader("user-agent", AppConstants.appName);
            if (headers != null) {
                for (Header h : headers) {
                    httpHeaders.addHeader(h.getName(), h.getValue());
                }
            }
            // Makes the response headers available as Apache Header objects, so the caller can
            // store getApacheHeaders() straight into responseHeaders.
            httpClientNew.setConvertToApacheHeaders(true);
            return httpClientNew.get(url, httpHeaders);
        } catch (Exception e) {
            if (e != null) {
                Logger2.e(logTag, e.getMessage());
                if (e.getCause() != null) {
                    Logger2.e(logTag, e.getCause());
                }
            }

        }
        return null;
    }

    /**
     * If printStackTrace is true, the stack trace goes into the error entry. If false, the error
     * entry has only the message and the full trace is logged at verbose level.
     */
    private void logRequestException(Exception e) {
        Logger2.e(logTag, "SendRequest: " + e.getMessage() + (printStackTrace ? "\n" + Logger2.getStackTraceString(e) : ""));
        if (!printStackTrace) {
            Logger2.v(logTag, Logger2.getStackTraceString(e));
        }
    }

    /**
     * Configures HTTP/1.1, UTF-8 content charset, an 8192-byte socket buffer, stale checking off
     * and no Expect: 100-continue. NoConnectionReuseStrategy closes each connection after its
     * response, so every request opens a fresh connection.
     */
    private void initHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

        httpClient = new DefaultHttpClient(httpParams);
        httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

        sslHelper = new SslHelper();
        // handshakeListener is assigned by its field initializer before any constructor body runs,
        // so it is already non-null when this is called from a constructor.
        sslHelper.httpClientAllowAllSSL(httpClient, tlsProtocols, handshakeListener);

        // executionCount counts attempts made so far, so returning false at 3 caps a request at
        // three attempts. The count check comes first so it also limits NoHttpResponseException
        // retries. After that, handshake failures are never retried, and other I/O errors are
        // retried only for requests without a body. POST and PUT carry an entity and therefore are
        // not retried, while GET is.
        HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                if (executionCount >= 3) {
                    // Do not retry if over max retry count
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    // Retry if the server dropped connection on us
                    return true;
                }
                
                if (exception instanceof SSLHandshakeException) {
                    Logger2.e(logTag, exception.getMessage());
                    return false;
                }
                
                HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
                if (idempotent) {
                    return true;
                }
                return false;
            }
        };
        httpClient.setHttpRequestRetryHandler(myRetryHandler);
    }

    /**
     * Each call starts a new thread that runs run() and so executeRequest. Threads started on one
     * instance share its result fields.
     */
    private void startThread() {
        Thread thread = new NamedThread(this, threadName);
        thread.start();
    }

    /**
     * Results are read afterwards through the getters. For async requests, those getters should be
     * called from the callback or handler.
     */
    private void executeRequest() {
        Logger2.i(logTag, String.format("sendRequest started after %d ms", System.currentTimeMillis() - requestInfo.getTS()));

        String requestMethod;

        // Clears the previous request's results so the getters reflect only this request. timedOut
        // is not cleared here; the finally block clears it after using it.
        aborted = false;
        connectionReset = false;
        sslFailed = false;
        statusCode = 0;
        responseData = null;
        responseHeaders = null;
        requestRunning = 0;
        requestMethod = httpMethods[requestInfo.getRequestMethod()];
        String requestUrl = null;
        exceptionMessage = "";
        URI requestURI = null;
        targetUri = "";
        boolean exceptionOccurred = false;
        try {
            try {
                // A null URL throws here and is caught by the outer generic handler, which gives
                // status -1.
                requestUrl = requestInfo.getRequestUrl().trim();
                if (logUrl) {
                    Logger2.i(logTag, "requestUrl:" + requestUrl);
                }
                requestURI = new URI(requestUrl);
            } catch (URISyntaxException use) {
                // If the raw URL is not a valid URI, it is re-encoded with NormalizingUrlEncoder
                // and parsed once more. A second failure reaches the outer URISyntaxException
                // handler.
                Logger2.i(logTag, "requestUrl:" + use.getMessage());

                requestUrl = new NormalizingUrlEncoder().encodeUrl(requestUrl);
                Logger2.i(logTag, "encoded requestUrl:" + requestUrl);
                requestURI = new URI(requestUrl);
            }

            // data has to be ignored for "GET"
            if (httpMethods[1].equals(requestMethod)) {
                HttpPost httpMethod = new HttpPost(requestURI);
                httpMethod.setHeader(contentTypeHeader, contentType);
                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    httpMethod.setHeader(entry.getKey(), entry.getValue());
                    it.remove();
                }
                String urlDataStr = requestInfo.getPostData();
                if (urlDataStr != null) {
                    httpMethod.setEntity(new ByteArrayEntity(urlDataStr.getBytes()));
                    if (logPostData) {
                        Logger2.d(logTag, "POST data: " + urlDataStr);
                    }
                }
                request = httpMethod;
            } else if (httpMethods[3].equals(requestMethod)) {
                HttpPut httpMethod = new HttpPut(requestURI);
                httpMethod.setHeader(contentTypeHeader, contentType);
                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    httpMethod.setHeader(entry.getKey(), entry.getValue());
                    it.remove();
                }
                // PUT sends the file when one is given and it is an existing regular file;
                // otherwise it falls back to the string payload. With neither, no body is set.
                File file = requestInfo.getFile();
                if (file != null && file.isFile()) {

                    FileEntity fileEntity = new FileEntity(file, contentType);
                    httpMethod.setEntity(fileEntity);
                    if (logPostData) {
                        Logger2.d(logTag, "File uploading using PUT. filename is " + file.getAbsolutePath());
                    }

                } else {
                    String urlDataStr = requestInfo.getPostData();
                    if (urlDataStr != null) {
                        httpMethod.setEntity(new ByteArrayEntity(urlDataStr.getBytes()));
                        if (logPostData) {
                            Logger2.d(logTag, "PUT data: " + urlDataStr);
                        }
                    }
                }
                request = httpMethod;
            } else {
                request = new HttpGet(requestURI);
                request.setHeader(contentTypeHeader, contentType);
                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    request.setHeader(entry.getKey(), entry.getValue());
                    it.remove();
                }
                if (contentEncoding != null && contentEncoding.equals("gzip")) {
                    request.setHeader(acceptEncodingHeader, contentEncoding);
                }
            }

            // A URL without a port gives -1 here, which HttpHost treats as the scheme's default
            // port.
            HttpHost httpHost = new HttpHost(requestURI.getHost(), requestURI.getPort(), requestURI.getScheme());
            if (logUrl) {
                Logger2.i(logTag, "sendRequest user-agent:" + httpClient.getParams().getParameter("http.useragent") + " "
                        + request.getMethod() + " " + requestURI);
            }

            if (logCookies) {
                logCookies();
            }

            // Settings are applied per request from the base-class values. The sendHttpRequest
            // overloads that take timeOut set connectTimeout to timeOut * 1000, so 15 becomes
            // 15000 ms; readTimeout stays as it was.
            HttpClientParams.setRedirecting(request.getParams(), followHttpRedirects);
            HttpConnectionParams.setConnectionTimeout(request.getParams(), connectTimeout);
            HttpConnectionParams.setSoTimeout(request.getParams(), readTimeout);
            HttpResponse httpResponse = null;

            // Executing with an explicit context lets the code read back the host the request
            // finally reached after any redirects. toURI gives only scheme, host and port, never a
            // path.
            if (allowHtmlRedirect == true) {
                Logger2.i(logTag, "FollowHtmlRedirect is", allowHtmlRedirect);
                HttpContext httpContext = new BasicHttpContext();
                httpResponse = httpClient.execute(httpHost, request, httpContext);
                HttpHost currentHost = (HttpHost) httpContext.getAttribute(
                        ExecutionContext.HTTP_TARGET_HOST);
                String currentUrl = currentHost.toURI();

                if (StringUtils.isNullOrEmpty(currentUrl) == false) {
                    targetUri = currentUrl;
                }
            } else {
                httpResponse = httpClient.execute(httpHost, request);
            }
            // With a null response, statusCode stays at the 0 set during the reset.
            if (httpResponse != null) {
                responseHeaders = httpResponse.getAllHeaders();
                statusCode = httpResponse.getStatusLine().getStatusCode();
            } else {
                Logger2.e("Response is null");

            }

            // The body is read for every status except 404. isGzipResponse reads responseHeaders,
            // so it depends on those headers having been stored just above. Non-gzip bodies fall
            // back to UTF-8 only when the entity declares no charset.
            if (statusCode != 404) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity == null) {
                    responseData = null;
                } else if (isGzipResponse()) {
                    InputStream instream = entity.getContent();
                    responseData = HttpUtils.convertStreamToString(new GZIPInputStream(instream));
                } else {
                    responseData = EntityUtils.toString(entity, HTTP.UTF_8);
                }
                // Consuming the entity finishes reading the response so its connection can be
                // released.
                if (entity != null) {
                    entity.consumeContent();
                }
            }
        } catch (URISyntaxException uriException) {
            exceptionMessage = uriException.getMessage();
            exceptionOccurred = true;
            Logger2.e(logTag, "URISyntaxException in SendRequest: " + uriException.getMessage());
        } catch (ClientProtocolException protocolException) {
            exceptionMessage = protocolException.getMessage();
            exceptionOccurred = true;
            Logger2.e(logTag, "ClientProtocolException in SendRequest: " + protocolException.getMessage());
            if (protocolException.getCause() != null) {
                Logger2.e(logTag, "ClientProtocolException in SendRequest: " + protocolException.getCause().getMessage());
            }
            if (httpMethods[0].equals(requestMethod)) {
                Logger2.i(logTag, "Trying alternate connection using URLConnection");
                HttpResponse2 httpResponse2 = fetchWithUrlConnection(requestUrl);
                if (httpResponse2 != null) {
                    Logger2.i(logTag, "Received response using URLConnection");
                    responseData = httpResponse2.getResponseBody();
                    statusCode = httpResponse2.getResponseCode();
                    responseHeaders = httpResponse2.getApacheHeaders();
                    exceptionOccurred = false;
                } else {
                    Logger2.i(logTag, "Tried alternate connection using URLConnection, received null response");
                }
            } else {
                Logger2.e(logTag, "Yet, No alternate API for HTTP post available");
            }
        } catch (SSLException ssle) {
            sslFailed = true;
            exceptionOccurred = true;
            logRequestException(ssle);
        } catch (IOException ioException) {
            exceptionMessage = ioException.getMessage();
            exceptionOccurred = true;
            if (ioException.getMessage() != null && ioException.getMessage().contains("timed out")) {
                timedOut = true;
            }
            if (ioException.getMessage() != null &&
                    (ioException.getMessage().contains("The connection was reset") ||
                            ioException.getMessage().contains("Connection reset by peer") || ioException.getMessage().toLowerCase().contains("connection reset"))) {
                connectionReset = true;
            }
            logRequestException(ioException);
        } catch (Exception exception) {
            exceptionMessage = exception.getMessage();
            exceptionOccurred = true;
            logRequestException(exception);
        } finally {
            requestRunning = 1;

            if (aborted) {
                aborted = false;
                statusCode = -2;
                Logger2.e(logTag, "Http request aborted ");
            } else if (exceptionOccurred) {

                Logger2.e(logTag, "Encountered exception");
                if (timedOut) {
                    timedOut = false;
                    statusCode = -3;
                } else if (sslFailed) {
                    statusCode = -4;
                } else if (!connectionReset) {
                    statusCode = -1;
                }

            }

            // Only asynchronous requests notify, and never aborted ones. The callback runs first
            // and then the base-class handler, both with this requestInfo.
            if ((statusCode != -2) && (!requestInfo.getSync())) {
                if (callback != null) {
                    callback.httpInterfaceCallback(requestInfo);
                }

                if (handler != null) {
                    super.onResponsehandler(requestInfo);
                }
            }
        }

        // The elapsed time is measured from the timestamp stored in requestInfo, so it includes
        // the time spent waiting for the thread to start.
        String completeMsg = String.format("sendRequest end after %d ms", System.currentTimeMillis() - requestInfo.getTS());
        if (logUrl) {
            completeMsg += " url=" + requestURI;
        }
        Logger2.i(logTag, completeMsg);
    }

    /**
     * Compares the response Content-Encoding with "gzip" ignoring case. It returns false when the
     * header is absent or there are no response headers.
     */
    private boolean isGzipResponse() {
        String header = getResponseHeader(contentEncodingHeader);
        if (header != null) {
            return header.equalsIgnoreCase("gzip");
        }
        return false;
    }

    private void logCookies() {
        final List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        String cookieString;
        if (cookies != null) {
            for (int i = 0; i < cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                cookieString = "cookie: " + cookie.toString();
                Logger2.i(logTag, cookieString);
            }
        }
    }

    
    /**
     * Clear All Cookie details 
     */
    public void clearCookies(){
        httpClient.getCookieStore().clear();
    }
    
    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * Collapses the redirect codes 301, 302, 303, 307 and 308 to 302; for example 308 returns 302.
     * Every other value, negative error codes included, passes through unchanged.
     */
    public int getMappedStatusCode() {

        switch (statusCode) {
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                return 302;
            default:
                return statusCode;
        }
    }

    public String getResponseData() {
        if (logResponseData) {
            Logger2.i(logTag, "got Http Response Data: " + responseData);
        }
        return responseData;
    }

    /**
     * Matches header names ignoring case. If a name repeats, the last match wins. Returns null
     * when there are no response headers or no match.
     */
    public String getResponseHeader(String name) {
        String headerValue = null;
        if (responseHeaders != null) {
            Header header;
            for (int i = 0; i < responseHeaders.length; i++) {
                header = responseHeaders[i];
                if (header.getName().compareToIgnoreCase(name) == 0) {
                    headerValue = header.getValue();
                }
            }
            Logger2.i(logTag, "got Header name:" + name + "value:" + headerValue + " end");
        }
        return headerValue;
    }

    public int getStatusCode() {
        Logger2.i(logTag, "got Http Response Code: " + String.valueOf(statusCode));
        return statusCode;
    }

    /**
     * Holds the final host after redirects, or "" when allowHtmlRedirect was off or no host was
     * found.
     */
    public String getTargetUri() {
        return targetUri;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isFollowHtmlRedirect() {
        return allowHtmlRedirect;
    }

    public void printStackTrace(boolean print) {
        printStackTrace = print;
    }

    @Override
    public void run() {
        executeRequest();
    }

    /**
     * Always runs asynchronously, but a Request2 whose sync flag is true still gets no callback or
     * handler notification from executeRequest.
     */
    public void sendHttpRequest(Request2 requestInfo) {
        this.requestInfo = requestInfo;
        startThread();
    }

    public void sendHttpRequest(String targetUrlIn, int methodIn, String payloadIn) {
        sendHttpRequest(targetUrlIn, methodIn, payloadIn, 0);
    }

    /**
     * Builds an asynchronous Request2 and keeps the current timeouts unchanged.
     */
    public void sendHttpRequest(String targetUrlIn, int methodIn, String payloadIn, int retryCount) {
        Logger2.i(logTag, "HttpInterface::sendHttpInterface starting the thread...");
        requestInfo = new Request2(1, targetUrlIn, methodIn, payloadIn, retryCount, false);
        startThread();
    }

    /**
     * The handler is stored before the thread starts, so the finally block in executeRequest sees
     * it.
     */
    public void sendHttpRequest(String targetUrlIn, int methodIn, String payloadIn, ResponseHandler handler) {
        setHandler(handler);
        sendHttpRequest(targetUrlIn, methodIn, payloadIn, 0);
    }

    public void sendHttpRequest(String targetUrlIn, int methodIn, String payloadIn,
            ResponseHandler handler, boolean sync, int timeOut) {
        setHandler(handler);
        sendHttpRequest(targetUrlIn, methodIn, payloadIn, sync, timeOut);
    }
    
    /**
     * timeOut is in seconds and sets only the connect timeout. The return value is always true;
     * the outcome comes from getStatusCode and the other getters. With sync set, the request runs
     * on the calling thread and no callback fires.
     */
    public boolean sendHttpRequest(String targetUrlIn, int methodIn, File file, boolean sync, int timeOut) {
        boolean result = true;
        setConnectTimeout(timeOut * 1000);
        requestInfo = new Request2(1, targetUrlIn, methodIn, file, 0, sync);
        if (sync) {
            executeRequest();
        } else {
            startThread();
        }
        return result;
    }

    /**
     * Same flow as the file variant, but sends a string payload instead.
     */
    public boolean sendHttpRequest(String targetUrlIn, int methodIn, String payloadIn, boolean sync, int timeOut) {
        boolean result = true;
        setConnectTimeout(timeOut * 1000);
        requestInfo = new Request2(1, targetUrlIn, methodIn, payloadIn, 0, sync);
        if (sync) {
            executeRequest();
        } else {
            startThread();
        }
        return result;
    }

    public void setAllowHtmlRedirect(boolean allowRedirect) {
        allowHtmlRedirect = allowRedirect;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Replaces any earlier value for the same name. The header is used by the next request only
     * and then removed.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setLogPostData(boolean logPostData) {
        this.logPostData = logPostData;
    }

    public void setLogResponseData(boolean logResponseData) {
        this.logResponseData = logResponseData;
    }

    public void setLogUrl(boolean logUrl) {
        this.logUrl = logUrl;
    }

    /**
     * Logs the negotiated TLS protocol for the current request's URL, or shows a placeholder
     * instead of the URL when logUrl is off. Exceptions inside it are logged and not passed on to
     * the handshake.
     */
    private HandshakeCompletedListener handshakeListener = new HandshakeCompletedListener() {

        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            if (event != null) {
                try {
                    SSLSession session = event.getSession();
                    String requestUrl = "##hidden##";
                    if (logUrl) {
                        requestUrl = requestInfo.getRequestUrl();
                    }
                    if (session != null) {
                        String protocol = session.getProtocol();
                        Logger2.i(logTag, String.format("Tls protocol version used for url => %s =  %s",
                                requestUrl, protocol));
                    }
                } catch (Exception e) {
                    if (e != null) {
                        Logger2.e(logTag, "Exception ocurred: " + e.getMessage());
                    }
                }

            }
        }
    };
}
