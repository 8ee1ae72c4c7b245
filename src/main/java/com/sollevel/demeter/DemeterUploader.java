/*
 * upload clears the stop flag, reads the SQM URL from ConfigManager and lists one subdirectory;
 * uploadFile then reads each file into memory, wraps it and posts it with a blocking call. stop
 * may come from another thread, but the flag is read only between files. A file whose post fails
 * stays queued for the next upload call.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Uploads the queued Demeter record files, oldest first, one POST each. Each file holds bare
 * <diag> elements, so it is sent wrapped in <sqmList> to the ServiceInterface "SQM" collector, the
 * way the FHIS diag records are sent. Only HTTP 200 deletes a file; files over 350000 bytes or
 * empty are dropped. Runs on the caller's thread (DemeterManager's upload thread).
 */
public class DemeterUploader
{
	private static final String LOG_TAG = "OM.DemeterUploader";
	private final Context context;
	/**
	 * Volatile so a stop() from another thread is seen by the upload loop without locking.
	 */
	private volatile boolean stopped;

	public DemeterUploader(Context context)
	{
		this.context = context;
	}

	/**
	 * Stops a running upload after the file being sent.
	 */
	public void stop()
	{
		stopped = true;
	}

	public void upload(String topLevelName, String subDirName)
	{
		// Cleared at the start, so a stop() made before upload began has no effect on this run.
		stopped = false;
		String url = ConfigManager.getInstance(context).getSqmFhisUrl();
		// Without a URL nothing is read or deleted, and every file stays for a later call.
		if (StringUtils.isNullOrEmpty(url))
		{
			Logger2.error(LOG_TAG, "no SQM url, Demeter records stay queued");
			return;
		}

		File dir = CoreUtil.getSubDirectory(context, topLevelName, subDirName);
		// listFiles gives null when the directory is missing or unreadable; that and an empty
		// directory both end without a log line.
		File[] files = dir != null ? dir.listFiles() : null;
		if (files == null || files.length == 0)
			return;

		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				// Ascending lastModified sends the oldest file first; example: files changed at
				// 1000 and 500 are sent 500 first.
				return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
			}
		});

		for (File file : files)
		{
			if (stopped)
			{
				Logger2.info(LOG_TAG, "Demeter upload stopped");
				return;
			}
			// Subdirectories are skipped, not descended into.
			if (!file.isDirectory())
				uploadFile(file, url);
		}
		Logger2.info(LOG_TAG, "Demeter upload complete");
	}

	private void uploadFile(File file, String url)
	{
		long len = file.length();
		// Example: a 350001-byte file is deleted unsent, while a 350000-byte file is sent.
		if (len > 350000L || len == 0)
		{
			file.delete();
			Logger2.error(LOG_TAG, "Demeter file empty or too large, deleted:", file.getName());
			return;
		}

		// Room for the file plus the two wrapper tags; len is at most 350000 here, so the int cast
		// cannot overflow.
		StringBuilder xml = new StringBuilder((int) len + 100);
		FileReader reader = null;
		try
		{
			// FileReader decodes the bytes with the platform default charset.
			reader = new FileReader(file);
			char[] buffer = new char[1024];
			int count;
			xml.append("<sqmList>");
			// read returns -1 at end of file, which ends the loop; a 0 would end it too.
			while ((count = reader.read(buffer)) > 0)
				xml.append(buffer, 0, count);
			xml.append("</sqmList>");
		}
		catch (IOException e)
		{
			Logger2.error(LOG_TAG, "IOException:", e.getMessage());
			// A read failure keeps the file and posts nothing, so it is tried again on the next
			// upload.
			return;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					Logger2.error(LOG_TAG, "IOException:", e.getMessage());
				}
			}
		}

		// The callback is left empty because the result is read from the client after the blocking
		// call returns.
		HttpRequestClient client = new HttpRequestClient(new HttpCallback() {
			public void httpInterfaceCallback(Request2 request)
			{
			}
		}, "ExampleSQM");
		client.setContentType("text/xml");
		// request type 1 is a POST; the call blocks until the reply is in
		client.sendHttpRequest(url, 1, xml.toString(), true, 20);
		int status = client.getStatusCode();
		// Only 200 deletes the file; any other code, such as 201 or 500, leaves it for a later
		// upload.
		if (status == HttpURLConnection.HTTP_OK)
		{
			if (!file.delete())
				Logger2.error(LOG_TAG, "Unable to delete", file.getName());
		}
		else
		{
			Logger2.error(LOG_TAG, String.format("Failed to upload Demeter record: HTTP status=%d", status));
		}
	}
}
