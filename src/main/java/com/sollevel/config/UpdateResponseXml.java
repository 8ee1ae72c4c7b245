/*
 * Builds a list of downloadable resources from an update response. The response is fetched over
 * HTTP when a url is given; otherwise the passed text is used. Parsing happens entirely in the
 * constructor, and isValid reports whether readXML finished without throwing. Each Resource start
 * tag saves a name and a compressed flag, and each closing URL tag inside it adds one entry with
 * the URL text. The has helpers scan that list for a resource name.
 */
package com.sollevel.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.http2.HttpUtils;

public class UpdateResponseXml extends BaseXmlParser
{
	private final static String[] updatePath = {"UpdateResponse", "Job", "Resource"};
	private final static String[] urlPath = {"UpdateResponse", "Job", "Resource", "URL"};

	private ArrayList<DownloadableResource> resourceList;
	private boolean compressed;
	private String resourceName;
	/**
	 * Set true only after a non-null response has parsed without an exception.
	 */
	private boolean valid = false;

	/**
	 * Parses an update response that lists the resources to be downloaded.
	 *
	 * @param url            if not empty, the update response is fetched from this url
	 * @param updateResponse the contents of an update response; only used if url is empty
	 */
	public UpdateResponseXml(String url, String updateResponse)
	{
		// Created before the try, so getResourceList returns a list even when fetching or parsing
		// fails.
		resourceList = new ArrayList<DownloadableResource>();
		try
		{
			if (!StringUtils.isNullOrEmpty(url))
			{
				// A non-empty url replaces whatever text was passed in.
				updateResponse = HttpUtils.HttpGet(url);
			}
			// A null response skips parsing and leaves valid false without any error.
			if (updateResponse != null)
			{
				readXML(new ByteArrayInputStream(updateResponse.getBytes("UTF-8")));
				valid = true;
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and swallowed; entries added before the failure stay in the
			// list.
			Logger2.error("OM.UpdateResponseXml", ex.getMessage());
		}
		finally
		{
			closeStream(null);
		}
	}

	private void closeStream(InputStream stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException ex)
			{
				Logger2.error("OM.UpdateResponseXml", "IOException: ", ex.getMessage());
			}
		}
	}

	public ArrayList<DownloadableResource> getResourceList()
	{
		return resourceList;
	}

	/**
	 * Matches the name exactly and case-sensitively, and stops at the first match; an empty list
	 * gives false.
	 */
	public boolean hasDirectory()
	{
		boolean result = false;

		for (DownloadableResource resource : resourceList)
		{
			if (resource.getName().equals("Directory"))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean hasPolicy()
	{
		boolean result = false;

		for (DownloadableResource resource : resourceList)
		{
			if (resource.getName().equals("Policy"))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean hasProfile()
	{
		boolean result = false;

		for (DownloadableResource resource : resourceList)
		{
			if (resource.getName().equals("Profile"))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isValid()
	{
		return valid;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		boolean result = true;

		// A Resource tag carries the name and compression flag; its URL child completes the entry.
		switch (xpp.getEventType())
		{
			case XmlPullParser.START_TAG:
				if (isCurrentPath(updatePath))
				{
					resourceName = xpp.getAttributeValue(null, "Name");
					// Only the value "true", in any letter case, sets the flag; any other value
					// gives false.
					compressed = xpp.getAttributeValue(null, "Compressed").equalsIgnoreCase("true") ? true : false;
				}
				break;

			case XmlPullParser.END_TAG:
				if (isCurrentPath(urlPath))
				{
					// A Resource with several URL children gives several entries that share its
					// name and flag.
					resourceList.add(new DownloadableResource(resourceName, compressed, getText()));
				}
				break;

			case XmlPullParser.END_DOCUMENT:
			default:
				break;
		}
		return result;
	}
}
