/*
 * Holds one HTTP request's settings together with its creation time and a retry counter: a request
 * type and id, a URL, a method code, a sync flag, and a payload that is either a file or a
 * post-data string.
 */
package com.sollevel.http;

import java.io.File;

/**
 * Class to handle an HttpRequest
 */
public class Request2
{
	private long  timestamp;
	private String  requestUrl = null;
	private int 	retryCount;
	/**
	 * Both constructors overwrite this initial 4 with the caller's method code.
	 */
	private int		requestMethod = 4;
	private File 	file;
	private int requestType;
	private int requestId = 0;
	private String postData = null;
	private boolean sync = false;
	

	/**
	 * File-payload variant; postData stays null here, while the String constructor leaves file
	 * null.
	 */
	public  Request2(int reqType, String url, int method, File f, int id, boolean sync)
	{
		super();
		requestType = reqType;
		requestUrl = url;
		requestMethod = method;
		file = f;
		requestId = id;
		// Set once at construction and read back through getTS.
		timestamp = System.currentTimeMillis();
		retryCount = 0;	
		this.sync = sync;
	}
	
	public  Request2(int reqType, String url, int method, String data, int id, boolean sync)
	{
		super();
		requestType = reqType;
		requestUrl = url;
		requestMethod = method;
		postData = data;
		requestId = id;
		timestamp = System.currentTimeMillis();
		retryCount = 0;	
		this.sync = sync;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public String getPostData()
	{
		return postData;
	}

	public int getRequestId() 
	{
		return requestId;
	}

	public int getRequestMethod()
	{
		return requestMethod;
	}
	
	public String getRequestUrl()
	{
		return requestUrl;
	}
	
	public int getRetryCount()
	{
		return retryCount;
	}
	
	public boolean getSync() 
	{
		return sync;
	}
	
	public long getTS()
	{
		return timestamp;
	}
	
	/**
	 * The only way retryCount changes after construction, where it starts at 0.
	 */
	public void incrementRetryCount()
	{
		++retryCount;
	}	
}
