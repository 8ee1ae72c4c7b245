/*
 * Describes one remote file by name, compression flag and URL, and downloads it into an
 * app-private directory under a file name taken from the URL; the compression flag is only stored
 * for callers to read.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.device.Logger2;
import com.sollevel.http2.HttpUtils;

import java.io.File;

public class DownloadableResource {

	private boolean compressed;
	private String name;
	private String filename;
	private String url;

	public DownloadableResource(String name, boolean compressed, String url) {
		this.name = name;
		this.compressed = compressed;
		// get filename from url
		int index = url.lastIndexOf('/');
		// The filename is the text after the last slash, so "a/b c.xml" gives "b c.xml"; a URL
		// ending in a slash gives an empty name, and one with no slash is used whole. The filename
		// keeps its spaces while url gets %20.
		if (index >= 0) {
			this.filename = url.substring(index + 1);
		} else {
			this.filename = url;
		}
		// patch up any spaces in the url
		this.url = url.replace(" ", "%20");
	}

	/**
	 * Returns false without downloading when the folder from getDir does not exist; otherwise
	 * returns whatever HttpUtils.downloadFile reports for saving to folder/filename.
	 */
	public boolean downloadToInternalMemory(Context context, String folder) {
		// mode 0 keeps the returned folder private to the app
		File dir = new File(context.getDir(folder, 0), "");
		if (dir.exists() == false) {
			Logger2.e("OM.ResourceXml", "Failed to create directory");
			return false;
		}
		String filepath = dir.getAbsolutePath() + "/" + filename;
		boolean ok = HttpUtils.downloadFile(url, filepath);
		if (ok) {
			Logger2.i("OM.ResourceXml", "Downloaded " + filepath);
		} else {
			Logger2.e("OM.ResourceXml", "FAILED TO DOWNLOAD " + filepath);
		}
		return ok;
	}

	public String getFilename() {
		return filename;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public boolean isCompressed() {
		return compressed;
	}
}
