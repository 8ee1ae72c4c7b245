package com.sollevel.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

/**
 * 
 * This is a utility class to provide XML parsing in SMC. All other parsers in SMC to implement the code in processXML method
 * to support their particular xml data format.  
 *
 */
public abstract class BaseXmlParser 
{
	private final String logTag = "OM.XmlConfig";
	
	private ArrayList<String> pathStack = new ArrayList<String>();
	private String currentText;
	protected abstract boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException;

	public boolean isValid()
	{
		return true;
	}

	/**
	 * Throws if no text has been read since the last start tag; only an exact "YES" in any case
	 * gives true.
	 */
	public boolean getBoolean()
	{
		return getText().toUpperCase().equals(yesValue);
	}

	protected String getText()
	{
		return currentText;
	}

	/**
	 * Each entry must match the tag at the same depth, and the lengths must be equal.
	 */
	public boolean isCurrentPath(String[] path)
	{
		if (path.length != pathStack.size())
			return false;
		
		for (int i=path.length -1; i >= 0; i--)
		{
			// allow null in path to mean don't care what the string is
			if (path[i] != null &&
				!pathStack.get(i).equals(path[i]))
				return false;
		}
		
		return true;
	}

	public void readXML(InputStream in) throws IOException, XmlPullParserException
	{
		try 
		{
			XmlPullParserFactory pullParserFactory;
			XmlPullParser parser;
			
			pullParserFactory = XmlPullParserFactory.newInstance();
			parser = pullParserFactory.newPullParser();
			
			parser.setInput(in, null);
			
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) 
			{
				if (parser.getEventType() == XmlPullParser.START_TAG) 
				{
					// Reset on every start tag, so getText at an end tag gives "" for an empty
					// element instead of the previous element's text.
					currentText = "";
					pathStack.add(parser.getName());
				} 
				else if (parser.getEventType() == XmlPullParser.TEXT) 
				{
					currentText = parser.getText();
					// Clear text if it is only a newline
					if (currentText.equals("\n"))
						currentText = "";
				}

				// processXml runs before the end tag is popped, so at END_TAG the stack still
				// contains the closing element.
				if (!processXml(parser)) 
					break;

				if (parser.getEventType() == XmlPullParser.END_TAG) 
				{
					pathStack.remove(pathStack.size()-1);
				}

				parser.next();
			}
		} 
		catch (Exception e) 
		{
			Logger2.error(logTag, "Exception in reading XML data from file.");
			Logger2.error(logTag, e.getLocalizedMessage());
			throw e;
		}
	}

	private final String useDefaultAttr 				= "UseDefault";
	private final String yesValue 						= "YES";		
	
	/**
	 *  use resource item if it's "YES", otherwise default this "NO"
	 * 
	 * @return true if the UseDefault attribute is "YES"
	 */
	public boolean useDefaultResourceValue(XmlPullParser parser)	
	{
		String useDefaultResource = parser.getAttributeValue(null, useDefaultAttr);
		if (!StringUtils.isNullOrEmpty(useDefaultResource))
			return useDefaultResource.toUpperCase().equals(yesValue);
		else
			return false;
	}
	
}
