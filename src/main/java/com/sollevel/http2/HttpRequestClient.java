/*
 * Sends blocking GET and POST requests over HttpURLConnection and packs the status, headers and
 * body into an HttpResponse2. doRequest fills in default headers and params, then builds a
 * RequestTask and runs its execute method on the calling thread. execute builds and escapes the
 * URL, sets up the connection, then writes the POST body or connects for GET, following redirects
 * if the inherited followHttpRedirects flag is set. It then copies the response metadata and reads
 * the body or error stream. Timeouts, charset, retry limit and header conversion live in the
 * shared config and are read each time execute runs.
 */
package com.sollevel.http2;

import android.os.Handler;
import android.os.Message;

import com.sollevel.device.AppConstants;
import com.sollevel.device.Logger2;
import com.sollevel.http.SslHelper;
import com.sollevel.http.NormalizingUrlEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicHeader;
import org.apache.http.util.ByteArrayBuffer;

public class HttpRequestClient extends BaseHttpClient
{
	private static final String logTag = "OM. " + HttpRequestClient.class.getSimpleName();
	private final ClientConfig config = new ClientConfig();
	/**
	 * Advanced by nextRequestId; execute and dispatch read this field directly, so they see the
	 * value after the increment.
	 */
	private int requestCounter = 0;
    private SslHelper sslClient;
	protected ConcurrentHashMap<Integer, WeakReference<Handler>> handlers = new ConcurrentHashMap<Integer, WeakReference<Handler>>();

	/**
	 * Returns the current value and then increments it, so the first call returns 0 and leaves the
	 * counter at 1; synchronized so concurrent callers never get the same id.
	 */
	private synchronized int nextRequestId()
	{
		int r = requestCounter;
		requestCounter++;
		return r;
	}

	/**
	 * Follows redirects by hand, one hop per loop round, opening a fresh connection for each hop.
	 * The last connection is handed back through last[0] because the caller reads status and
	 * headers from the final hop. Connections that are not HTTP are read once and returned as they
	 * are.
	 */
	private static InputStream followRedirects(URLConnection conn, URLConnection[] last) throws IOException
	{
		InputStream inputStream;
		for (int redirects = 0;; redirects++)
		{
			boolean redirect = false;
			if (conn instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection) conn;
				http.setInstanceFollowRedirects(false);
				// Taken before connecting: the headers are copied onto the next hop, and
				// HttpURLConnection refuses to give them out once it is connected.
				Map<String, List<String>> props = http.getRequestProperties();
				// Note: connect implicitly
				inputStream = conn.getInputStream();
				// getInputStream above has already connected; a status of 400 or more makes it
				// throw IOException, which reaches execute's IOException handler.
				int stat = http.getResponseCode();
				// Codes 300, 301, 302, 303, 305 and 307 count as redirects; 304 and the unused 306
				// end the loop like any other status.
				if (stat >= 300 && stat <= 307 && stat != 306 && stat != HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					URL base = http.getURL();
					String loc = http.getHeaderField("Location");
					URL target = null;
					if (loc != null)
					{
						target = new URL(base, loc);
					}
					// Redirection should be allowed only for HTTP and HTTPS
					// and should be limited to 5 redirections at most.
					if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https"))
					        || redirects >= 5)
					{
						// Also thrown when Location is missing; as a RuntimeException it lands in
						// execute's generic Exception handler, not the retry path.
						throw new SecurityException("illegal URL redirect");
					}
					redirect = true;
					conn = target.openConnection();
					conn.setConnectTimeout(http.getConnectTimeout());
					conn.setReadTimeout(http.getReadTimeout());
					// Each value of a repeated header is added separately, so multi-valued headers
					// survive the hop.
					for (Map.Entry<String, List<String>> entry : props.entrySet())
					{
						for (String value : entry.getValue())
						{
							conn.addRequestProperty(entry.getKey(), value);
						}
					}
				}
			}
			else
			{
				inputStream = conn.getInputStream();
			}
			if (!redirect)
			{
				last[0] = conn;
				return inputStream;
			}
		}
	}

	/**
	 * Default headers are used only when headers is null, so a caller's own header set gets no
	 * user-agent added. The task gets a null handler, so its dispatch calls send no messages.
	 */
	protected HttpResponse2 doRequest(HttpMethod method, String url, HttpHeaders headers,
	        RequestParams params)
	{
        if (headers == null)
		{
			headers = new HttpHeaders();
			headers.addHeader("user-agent", AppConstants.appName);
		}
		if (params == null)
		{
			params = new RequestParams();
		}
        nextRequestId();
		return new RequestTask(method, url, headers, params, null).execute();
	}

  public HttpResponse2 get(String url, HttpHeaders headers)
	{
        return doRequest(HttpMethod.GET, url, headers, null);
	}

	/**
	 * Set the connection timeout.
	 * 
	 * @param timeout
	 *            int timeout in ms for making the connection to the server
	 */
	@Override
	public void setConnectTimeout(int timeout)
	{
		config.connectTimeout = timeout;
	}

   /**
    * When true, execute also stores the response headers as an array of Apache BasicHeader
    * objects.
    */
   public void setConvertToApacheHeaders(boolean b)
    {
        this.config.convertToApacheHeaders = b;
    }

	/**
     * Set the read timeout.
     * 
     * @param timeout
     *            int timeout in ms for reading from the server
     */
	@Override
	public void setReadTimeout(int timeout)
	{
		config.readTimeout = timeout;
	}

	/**
	 * maxRetries of 2 allows up to three attempts of one request; timeouts are in milliseconds.
	 */
	private class ClientConfig
	{
		public int readTimeout = 10 * 1000; // 10s
		public int connectTimeout = 15 * 1000; // 15s
		public int maxRetries = 2;
		public String charset = "UTF-8";
        private boolean convertToApacheHeaders=false;
	}

	public enum HttpMethod
	{
 		GET, POST
	}

	/**
	 * Holds one request and its growing HttpResponse2; the cancelled flag is checked between steps
	 * and inside the stream copy loops.
	 */
	class RequestTask 
	{
		private final HttpMethod method;
		private String url;
		private final HttpHeaders request;
		private final RequestParams params;
		private HttpResponse2 response;
		private ResponseHandler handler;
		private boolean cancelled = false;
		private int retryCount = 0;

		protected  RequestTask(HttpMethod method, String url, HttpHeaders headers,
		        RequestParams params, ResponseHandler handler)
		{
			this.method = method;
			this.url = url;
			this.request = headers;
			this.params = params;
			this.response = null;
			this.handler = handler;
		}

		private HttpResponse2 execute()
		{
			// A new response is made on each call, so a retry replaces whatever the failed attempt
			// had filled in.
			this.response = new HttpResponse2(requestCounter, method, url);
			HttpURLConnection uc = null;
			InputStream responseStream = null;

			try
			{
				String fullUrl = url;
				// Query parameters are appended only for GET with at least one URL parameter; POST
				// sends them in the body instead.
				if (method == HttpMethod.GET && !params.urlParams.isEmpty())
				{
					fullUrl += "?" + params.getParamString();
				}

				if (method == HttpMethod.POST)
				{
					request.addHeader("Accept-Charset", config.charset);

					if (params.hasMultipartParams())
					{
						MultipartBody multipartBody = params.getMultipart();
	                    request.addHeader("Content-Type", multipartBody.getContentType());
					}
					else
					{
						request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset="+ config.charset);
					}
				}

				if (cancelled)
				{
					notifyCancel();
					return response;
				}

				URL requrl = null;
				String requestUrl = null;

				try
				{
					requestUrl = fullUrl.trim();
					Logger2.i(logTag, "requestUrl:" + requestUrl);
					// Only checks that the URL parses; the URI object is not used. If parsing
					// fails, the catch below escapes the URL.
					new URI(requestUrl);
				}
				catch (URISyntaxException e)
				{
					Logger2.i(logTag, "requestUrl:" + e.getMessage());
					// If URI contains special characters let's escape it.
					NormalizingUrlEncoder encoder = new NormalizingUrlEncoder();
					requestUrl = encoder.encodeUrl(requestUrl);
					Logger2.i(logTag, "encoded requestUrl:" + requestUrl);
				}

				requrl = new URL(requestUrl);
				uc = (HttpURLConnection) requrl.openConnection();

                sslClient=new SslHelper();

				notifyStart();

				if (method == HttpMethod.GET) {
					uc.setRequestMethod("GET");
				} else if (method == HttpMethod.POST) {
					uc.setRequestMethod("POST");
					uc.setDoOutput(true);
					uc.setDoInput(true);
					uc.setUseCaches(false);
				}

				uc.setAllowUserInteraction(false);
				uc.setReadTimeout(config.readTimeout);
				uc.setConnectTimeout(config.connectTimeout);

				// The headers are copied before connecting, since request properties cannot be
				// changed once connected.
				for (Map.Entry<String, List<String >> entry : request.getHeaders().entrySet()) {
		               for (String value : entry.getValue()) {
		                   uc.addRequestProperty(entry.getKey(), value);
		               }
				}

				if (cancelled) {
					// Try to cancel transfer
					try {
						uc.disconnect();
					} catch (Exception e) {
					}
					notifyCancel();
					return response;
				}

				// Read back before connecting, while HttpURLConnection still allows it.
				Map<String, List<String>> reqProp = uc.getRequestProperties();
				response.setRequestHeaders(reqProp);

				/*
				*  proceeds with the connection and start reading the response.
				*/
				if (method == HttpMethod.POST) {

					// responseStream holds the request body here, either the multipart content or
					// the URL-encoded params turned into bytes with the platform default charset.
					if (params.hasMultipartParams())
					{
						MultipartBody multipart = params.getMultipart();
						responseStream = multipart.getContent();
					}
					else
					{
						String postString = params.getParamString();
						responseStream = new ByteArrayInputStream(postString.getBytes());
					}

					OutputStream out = uc.getOutputStream();
					copyStream(out, responseStream);
				} else {
					// With redirects followed, uc is swapped to the final hop and responseStream
					// already holds its body; otherwise connect only opens the link.
					if (followHttpRedirects) {
						URLConnection[] last = new URLConnection[1];
						responseStream = followRedirects(uc, last);
						uc = (HttpURLConnection) last[0];
					} else {
						uc.connect();
					}
				}

				if (cancelled) {
					try {
						uc.disconnect();
					} catch (Exception e) {
						Logger2.e(logTag, "Exception:", e.getMessage());
					}
					notifyCancel();
					return response;
				}

				response.setResponseStream(responseStream);

				/*
				 *	Loads in all of the response headers extracted from the HTTP response
				 */

				String conEncoding = uc.getContentEncoding();
				response.setContentEncoding(conEncoding);

				int contentLength = uc.getContentLength();
				response.setContentLength(contentLength);

				String contentType = uc.getContentType();
				response.setMimeType(contentType);

				long date = uc.getDate();
				response.setDate(date);

				long expires = uc.getExpiration();
				response.setExpiration(expires);

				Map<String, List<String>> resHeaderFields = uc.getHeaderFields();
				response.setHeaderFields(resHeaderFields);
                if (config.convertToApacheHeaders)
                {
                    storeResponseHeaders(uc, resHeaderFields);
                }

				long ifModifiedSince = uc.getIfModifiedSince();
				response.setIfModifiedSince(ifModifiedSince);

				long lastModified = uc.getLastModified();
				response.setLastModified(lastModified);

				/*
				 * gets the status code from an HTTP response message
				 */
				int code = uc.getResponseCode();
				response.setResponseCode(code);

				/*
				 * gets the HTTP response message, if any, returned along with the response code from a server.
				 */
				String msg = uc.getResponseMessage();
				response.setResponseMessage(msg);

				// A code of -1 means the reply was not valid HTTP; then and for 400 or more the
				// error stream is read as the body and the status message becomes the throwable.
				if (code < 0 || code >= 400)
				{
					String error = readStream(uc.getErrorStream());
					response.setResponseBody(error);
					Exception e = new Exception(response.getResponseMessage());
					response.setThrowable(e);
				}
				else
				{
					// Opens the body stream now unless followRedirects already opened it for a
					// GET.
					if (!followHttpRedirects || method == HttpMethod.POST)
					{
						responseStream = uc.getInputStream();
					}

					String body = readStream(responseStream);

					response.setResponseBody(body);
				}
			}
			catch (IOException e)
			{
				Logger2.e(logTag, "IOException in SendRequest: " + e.getMessage() + "\n" + Logger2.getStackTraceString(e));
				Logger2.e(logTag, e.getCause());
				// A reset connection is reported as an error at once; other failures are retried up to the limit
				if (e.getMessage() != null && (e.getMessage().contains("The connection was reset") || e.getMessage().contains("Connection reset by peer"))) {
					response.setThrowable(e);
					notifyError();
				} else if (retryCount < config.maxRetries) {
					// Retries by calling execute again, which replaces this.response, so the outer
					// return passes on the retry's result. With maxRetries 2, the third failure in
					// a row is reported as an error.
					this.retryCount++;
					notifyRetry();
					execute();
				} else {
					String error = e.getMessage();
					response.setResponseBody(error);
					response.setThrowable(e);
					notifyError();
				}
			}
			catch (Exception e) 
			{
				// Covers SecurityException from redirects, malformed URLs and other runtime
				// failures; these are never retried.
				Logger2.e(logTag, e.getMessage());
				String error = e.getMessage();
				response.setResponseBody(error);
				response.setThrowable(e);
				notifyError();
			}
			finally
			{
				// Runs on every exit path, including the early cancel returns and after a nested
				// retry.
				if (uc != null)
				{
					uc.disconnect();
				}
			}

			return response;
		}

	    /**
	     * Reads 8 KB chunks until end of stream or cancellation, then closes both the wrapper and
	     * the source stream. The bytes are decoded with the platform default charset, not
	     * config.charset.
	     */
	    private String readStream(InputStream stream) throws IOException
	    {
	        BufferedInputStream is = new BufferedInputStream(stream);
	        ByteArrayBuffer baf = new ByteArrayBuffer(50);

	        byte[] buf = new byte[8192];
	        int i;

	        while (!cancelled)
	        {
	            i = is.read(buf);
	            if (i == -1)
	            {
	                break;
	            }

	            baf.append(buf, 0, i);
	        }
	
	        try
	        {
	            is.close();
	        }
	        catch (IOException e)
	        {
	            Logger2.e(logTag, "IOException: ", e.getMessage());
	        }

	        try
	        {
	            stream.close();
	        }
	        catch (IOException e)
	        {
	            Logger2.e(logTag, "IOException: ", e.getMessage());
	        }

	        return new String(baf.toByteArray());
	}
		
		/**
		 * Sends nothing when no handler is set; otherwise arg1 carries the request counter and obj
		 * carries the response.
		 */
		private void dispatch(int status)
		{
			if (handler == null)
                return;
			Message message = handler.obtainMessage();
			message.what = status;
			message.arg1 = requestCounter;
			message.obj = response;
			handler.sendMessage(message);
		}

		/**
		 * Copies the request body in 8 KB chunks; on cancellation it stops early and skips the
		 * flush, but still closes all three streams.
		 */
		private void copyStream(OutputStream out, InputStream inputStream) throws IOException
		{
			BufferedInputStream in = new BufferedInputStream(inputStream);
			byte[] buf = new byte[8192];
			int i;

			while (!cancelled)
			{
				i = in.read(buf);
				if (i == -1)
					break;
				out.write(buf, 0, i);
			}

			if (!cancelled) {
				out.flush();
			}

			try
			{
				out.close();
			}
			catch (IOException e)
			{
				Logger2.e(logTag, "IOException: ", e.getMessage());
			}

			try
			{
				in.close();
			}
			catch (IOException e)
			{
				Logger2.e(logTag, "IOException: ", e.getMessage());
			}

			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				Logger2.e(logTag, "IOException: ", e.getMessage());
			}
		}

        /**
         * Keeps one BasicHeader per non-null key, using getHeaderField, which gives only one value
         * for repeated headers. The array is sized to all keys, so with keys {null, Content-Type,
         * Date} it has length 3, holds 2 headers and ends in a null slot.
         */
        private void storeResponseHeaders(HttpURLConnection con, Map<String, List<String>> resHeaderFields)
        {
            Set<String> headerFieldsSet = resHeaderFields.keySet();
            BasicHeader[] resHeaders = null;
            // keep a reference of the response headers
            if (headerFieldsSet != null && headerFieldsSet.size() > 0)
            {
                resHeaders = new BasicHeader[headerFieldsSet.size()];
                int cnt = 0;
                for (String hdrKey : headerFieldsSet)
                {
                    
                    if (hdrKey != null)
                    {
                        String  hdrVal = con.getHeaderField(hdrKey);
                        resHeaders[cnt++] = new BasicHeader(hdrKey, hdrVal);
                       
                    }
                }
            
            }
            if (resHeaders != null)
            {
                response.setApacheHeaders(resHeaders);
            }           
            
        }

		/**
		 * The status codes sent as Message.what are 1 success, 2 error, 3 cancel, 4 retry and 5
		 * start.
		 */
		private void notifySuccess()
		{
			dispatch(1);
		}

		private void notifyError()
		{
			dispatch(2);
		}

		private void notifyCancel()
		{
			dispatch(3);
		}

		private void notifyStart()
		{
			dispatch(5);
		}

		private void notifyRetry()
		{
			dispatch(4);
		}

	}
}
