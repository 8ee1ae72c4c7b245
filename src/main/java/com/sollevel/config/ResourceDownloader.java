/*
 * Downloads a file from a URL into a private app directory and can then unzip it.
 * downloadToInternalMemory records the file name taken from the URL, and deCompressResource reads
 * that same field, so a download must come first.
 */
package com.sollevel.config;

import android.content.Context;

import java.io.File;

import com.sollevel.device.Logger2;
import com.sollevel.device.ZipUtil;
import com.sollevel.http2.HttpUtils;

public class ResourceDownloader
{
	private String fileName = "";
	private String dirName = ""; 
	private Context context = null;
	
	public ResourceDownloader(Context context, String dirName)
	{
		this.dirName = dirName;
		this.context = context;
	}

	/**
	 * If the URL has no slash, fileName is left as it was, "" at first or the previous file's
	 * name.
	 */
	private String extractFileName(String urlPath)
	{
        int pos = urlPath.lastIndexOf('/');
        if (pos >= 0)
        {
        	fileName = urlPath.substring(pos + 1);
        }
        return fileName;
	}
	
	/**
	 * Uses the name recorded by the last downloadToInternalMemory call; before any download it
	 * passes "".
	 */
	public boolean deCompressResource()
	{
		return ZipUtil.extractZipFile(context, dirName, fileName, "Profile_update");
	}

    public boolean downloadToInternalMemory(String urlPath)
    {
        // getDir creates the directory when it is missing, and the empty child name makes this
        // File the directory itself.
        File output = new File(context.getDir(dirName, Context.MODE_PRIVATE), "");
        if (!output.exists())
        {
        	Logger2.error("ResourceDownloader", "Failed to create directory");
        	return false;
        }
      
        fileName = extractFileName(urlPath);
        
        // The file keeps the last path segment of the URL as its name, so a URL ending in "/"
        // gives an empty name.
        String outputFile = output.getAbsolutePath() + "/" + fileName;
        boolean completed =HttpUtils.downloadFile(urlPath, outputFile);
        
        if (completed)
        {
        	Logger2.info("ResourceDownloader", "Downloaded " + outputFile);
        }
        else
        {
        	Logger2.error("ResourceDownloader", "FAILED TO DOWNLOAD " + outputFile);        	
        }
        return completed;
    }
}
