/*
 * Provides static, blocking HTTP helpers built on HttpURLConnection, plus a helper that reads a
 * whole stream as text. HttpGet returns a GET response body as a String, and downloadFile writes a
 * GET response body to a file. Both set 20-second connect and read timeouts and log the URL first.
 * On any exception they log its message and return null or false instead of throwing.
 */
package com.sollevel.http2;

import com.sollevel.device.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils
{
    /**
     * Returns null on any failure. This includes a status of 400 or more, because getInputStream
     * throws IOException for those.
     */
    public static String HttpGet(String urlString)
    {
        String results = null;
        Logger2.i("OM.HttpGet", new Object[]{"HttpGet: " + urlString});
        try
        {
            URL url = new URL(urlString);
    		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    		conn.setRequestMethod("GET");
    		conn.setConnectTimeout(20000);
    		conn.setReadTimeout(20000);
    		conn.connect();
            char cbuf[] = new char[4096];
            // Characters are decoded with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            while (true)
            {
                int numRead = br.read(cbuf);
                // read returns -1 at end of stream, which ends the loop.
                if (numRead <= 0)
                    break;
                sb.append(cbuf, 0, numRead);
            }
            results = sb.toString();
            conn.disconnect();
        }
        catch (Exception ex)
        {
            Logger2.e("OM.HttpGet", String.format("HttpGet url exception %s",ex.getMessage()));
            return null;
        }
        return results;
    }

    /**
     * Appends "\n" after every line, including the last, so "a\r\nb" becomes "a\nb\n" and an empty
     * stream gives "". An IOException during reading is printed, and the text read so far is
     * returned. The finally block always closes the stream.
     */
    public static String convertStreamToString(java.io.InputStream is)
	{
	    java.io.InputStreamReader isr = new java.io.InputStreamReader(is);
	    java.io.BufferedReader br = new java.io.BufferedReader(isr);
	    java.lang.StringBuilder sb = new java.lang.StringBuilder();
	    String in;
	    try
	    {
	        while ((in = br.readLine()) != null)
	            sb.append(in + "\n");
	    }
	    catch (java.io.IOException e)
	    {
	        e.printStackTrace();
	    }
	    finally
	    {
	        try
	        {
	            is.close();
	        }
	        catch (java.io.IOException e)
	        {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	public static boolean  downloadFile(String urlString, String fileName)
	{
        Logger2.i("OM.HttpGet", new Object[]{"HttpGetToFile: " + urlString + " " + fileName});
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL(urlString);
    		conn = (HttpURLConnection) url.openConnection();
    		conn.setRequestMethod("GET");
    		conn.setConnectTimeout(20000);
    		conn.setReadTimeout(20000);
    		conn.connect();

            // Passing false replaces any existing file. Try-with-resources closes both streams
            // before the finally block disconnects.
            try (java.io.FileOutputStream fOut = new java.io.FileOutputStream(fileName, false);
                 BufferedInputStream bis = new BufferedInputStream(conn.getInputStream()))
            {
                byte[] buf = new byte[4096];
                int numRead;
                while ((numRead = bis.read(buf)) > 0)
                	fOut.write(buf, 0, numRead);
            }
        } catch (Exception ex)
        {
            Logger2.e("OM.HttpGet", String.format("HttpGet url exception %s",ex.getMessage()));
            return false;
        } finally
        {
        	// conn is still null if the URL was malformed or openConnection threw.
        	if (conn != null)
        	{
           		conn.disconnect();
        	}
        }
        return true;
	}
 }
