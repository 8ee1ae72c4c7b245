/*
 * Turns the outcome of a request made by a com.sollevel.http.HttpRequestClient object into an
 * HttpResponse2 and, when a ResponseHandler is registered, posts that response as an Android
 * Message. onResponsehandler builds the response through getHttpResponse. It then picks what code
 * 1 for a status from 0 to 399 and 2 for anything else. dispatchResult sends the message once and
 * then drops the handler, so each further result needs a new setHandler call. The timeout and
 * redirect fields are shared settings that subclasses read when they open connections.
 */
package com.sollevel.http2;

import android.os.Message;

import com.sollevel.http.Request2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * A generic class that does common stuff for request specific clients
 *
 */
public class BaseHttpClient
{
    protected boolean followHttpRedirects = false;
    protected int connectTimeout = 20 * 1000;
    protected int readTimeout = 20 * 1000;
    protected Header[] responseHeaders;
    /**
     * Receives at most one result, because dispatchResult clears it after sending and setHandler
     * never stores null.
     */
    protected ResponseHandler handler;
    
    private void dispatchResult(int status, HttpResponse2 response)
    {
        // Always -1, so a receiver cannot match this message to a request id through arg1.
        int requestId = -1;
        if (handler == null)
        {
            return;
        }
        Message message = handler.obtainMessage();
        message.what = status;
        message.arg1 = requestId;
        message.obj = response;
        handler.sendMessage(message);
        // Clearing the handler here makes each registered handler one-shot.
        handler = null;
    }

    private void setResponseData(int code, String body, HttpResponse2 response)
    {
        if (response != null)
        {   
            response.setResponseCode( code);
            response.setResponseBody(body);
        }
    }

    private void applyHeaders(Header[] headers, HttpResponse2 response)
    {
        HashMap<String, List<String>> headerFields;

        // When headers is null or holds no non-null entry, the response's header fields are left
        // untouched. A repeated name collects its values in arrival order, so two Set-Cookie
        // headers become one key with a two-element list.
        if (headers != null)
        {
            headerFields = new HashMap<String, List<String>>();
            for (int i = 0; i < headers.length; i++)
            {
                Header currHdr = headers[i];
                if ( currHdr != null)
                {
                    String key = currHdr.getName();
                    String val = currHdr.getValue();
                    List<String> lst = headerFields.get(key);
                    if (lst == null)
                    {
                        lst = new ArrayList<String>();
                        headerFields.put(key, lst);
                    }
                    lst.add(val);
                   // The same map is handed over after every header, so the response ends up
                   // holding the complete map.
                   response.setHeaderFields(headerFields);
                }
            }
        }
    }
    public HttpResponse2 getHttpResponse(Request2 request)
    {
        HttpResponse2 response = null;
        com.sollevel.http.HttpRequestClient httpClient = null;
        // Only an instance of com.sollevel.http.HttpRequestClient gets a response; for any other
        // class the method returns null.
        if (this instanceof com.sollevel.http.HttpRequestClient)
        {
            httpClient = (com.sollevel.http.HttpRequestClient) this;
            int code= httpClient.getMappedStatusCode();
            String body = httpClient.getResponseData();
            response = new HttpResponse2(request.getRequestUrl());
      
            // A status from 0 to 399 counts as success and also copies responseHeaders. Anything
            // else keeps the body as error text and attaches an Exception built from the client's
            // exception message.
            if ( code >= 0 && code < 400)
            {
                setResponseData(code, body, response);
                applyHeaders(responseHeaders, response);
            }
            else
            {
                String error = body;
                setResponseData(code, error, response);
                Throwable t = new Exception(httpClient.getExceptionMessage());
                response.setThrowable(t);
            }
          
            // When the client follows HTML redirects, the target URI it reports is copied onto the
            // response.
            if (httpClient.isFollowHtmlRedirect())
            {
                response.setTargetUri(httpClient.getTargetUri());
                return response;
            }
        }
        return response;
    }
    
    protected void onResponsehandler(Request2 request)
    {
        synchronized (this)
        {
            // The instanceof test guarantees that getHttpResponse returns a non-null response. The
            // lock on this keeps two deliveries from racing for the handler that dispatchResult
            // clears.
            if (handler != null && this instanceof com.sollevel.http.HttpRequestClient )
            {
               HttpResponse2 response = getHttpResponse( request);
               int code = response.getResponseCode();
              
               // Uses the same split as getHttpResponse; code 1 reaches ResponseHandler.onSuccess
               // and code 2 reaches onError.
               if (code >= 0 && code < 400)
               {
                   dispatchResult(1, response);
               }
               else
               {
                  dispatchResult(2, response);
               }
            }
        }
    }

    /**
     * Set the connection timeout.
     * 
     * @param timeout
     *            int timeout in ms for making the connection to the server
     */
    public void setConnectTimeout(int timeout)
    {
        connectTimeout = timeout;
    }

    /**
     * Manually follow HTTP(S) redirects
     * 
     * @param followRedirects
     *            if set to true, request will follow redirects
     */
    public void setFollowHttpRedirects(boolean followRedirects)
    {
        followHttpRedirects = followRedirects;
    }

    protected void setHandler(ResponseHandler handler)
    {
        // A null argument is ignored and leaves any current handler in place.
        if (handler != null) {
            this.handler = handler;
        }
    }

    /**
     * Set the read timeout.
     * 
     * @param timeout
     *            int timeout in ms for reading from the server
     */
    public void setReadTimeout(int timeout)
    {
        readTimeout = timeout;
    }

}
