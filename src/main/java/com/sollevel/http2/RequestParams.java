/*
 * Holds request parameters in insertion order and renders them either as a URL-encoded string or,
 * through MultipartBody, as a multipart body that uses this same map. hasMultipartParams decides
 * which of the two the body should be.
 */
package com.sollevel.http2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a request made by {@link HttpRequestClient}: sent as a URL-encoded query or form
 * body, or as a multipart body when a value is a {@link File}.
 */
public class RequestParams
{
	private static final String charset = "UTF-8";

	/**
	 * Parameter name to value; a value is a {@link File} for a file part, anything else is sent as
	 * its string form.
	 */
	public final Map<String, Object> urlParams = new LinkedHashMap<String, Object>();

	public RequestParams()
	{
	}

	/**
	 * @return the parameters as name=value pairs joined by '&', names and values URL-encoded
	 */
	public String getParamString()
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, Object> entry : urlParams.entrySet())
		{
			if (result.length() > 0)
			{
				result.append('&');
			}
			result.append(encode(entry.getKey()));
			result.append('=');
			// Values go through String.valueOf, so a null value becomes the text null and a File
			// becomes its path; for example {q="a b", n=null} gives q=a+b&n=null.
			result.append(encode(String.valueOf(entry.getValue())));
		}
		return result.toString();
	}

	/**
	 * @return true if any value is a file, so the body must be multipart
	 */
	public boolean hasMultipartParams()
	{
		for (Object value : urlParams.values())
		{
			if (value instanceof File)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return a multipart body holding every parameter, one part each
	 */
	public MultipartBody getMultipart()
	{
		return new MultipartBody(urlParams);
	}

	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			// If the UTF-8 encoder is not available, the raw unencoded text is used instead.
			return value;
		}
	}
}
