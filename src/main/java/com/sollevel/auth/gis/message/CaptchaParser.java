package com.sollevel.auth.gis.message;

import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base parser that keeps a stack of open tag names so elements are told apart by their full path
 * rather than their name alone.
 */
public class CaptchaParser extends GISMessageParser {

    // Captcha Related
    private String text;

    private int messageType;
    
	private int responseCode;

    private String replyMessage;

	private int retryCount;

	private final String captchaReplyTag="CaptchaReply";

	private final String captchaPollReplyTag="CaptchaPollReply";

	protected final String messageTypeTag="MessageType";

	protected final String responseCodeTag="ResponseCode";

	protected final String replyMessageTag="ReplyMessage";

	protected final String retryTag="Retry";

	// Defines the common paths used in this parser
	private final String[] captchaReplyPath = {captchaReplyTag };

	private final String[] captchaPollReplyPath = {captchaPollReplyTag };

	private final String[] captchaReplyMessageTypePath = {captchaReplyTag, messageTypeTag };

	private final String[] captchaReplyResponseCodePath = {captchaReplyTag, responseCodeTag };

	private final String[] captchaReplyRetryPath = {captchaReplyTag, retryTag };

	private final String[] captchaReplyMessagePath = {captchaReplyTag, replyMessageTag };

	private final String[] captchaPollMessageTypePath = {captchaPollReplyTag, messageTypeTag };

	private final String[] captchaPollResponseCodePath = {captchaPollReplyTag, responseCodeTag };

	private final String[] captchaPollRetryPath = {captchaPollReplyTag, retryTag };

	private final String[] captchaPollReplyMessagePath = {captchaPollReplyTag, replyMessageTag };

	/**
	 * Holds the names of the open elements from the root down; the pushes and pops happen only in
	 * processXmlResponse.
	 */
	private ArrayList<String> pathStack=new ArrayList<String>();

	/**
	 * define the captcha response message. it can be CaptchaReply or CaptchaPollReply
	<CaptchaReply>
		<MessageType></MessageType>
		<ResponseCode></ResponseCode>
		<ReplyMessage></ReplyMessage>
		<Retry></Retry>
	</CaptchaReply>

	
	<CaptchaPollReply>
		<MessageType></MessageType>
		<ResponseCode></ResponseCode>
		<ReplyMessage></ReplyMessage>
		<Retry></Retry>
	</CaptchaPollReply>
	 */ 

	/**
	 * extract captcha body from the gis response
	 * 
	 * @param gisInput
	 *            - result from the Get_Response
	 * @return xmlInput
	 */
	private String extractCaptchaBody(String gisInput) {
		String xmlInput = "";

		if (!StringUtils.isNullOrEmpty(gisInput)) {

			boolean result = true;

			// CaptchaReply takes priority; result records which closing tag to look for.
			int bodyStart = gisInput.indexOf("<CaptchaReply>");
			if (bodyStart < 0) {
				bodyStart = gisInput.indexOf("<CaptchaPollReply>");
				result = false;
			}

			if (bodyStart >= 0) {
				int tagStart = gisInput.indexOf('<', bodyStart);
				if (tagStart >= 0) {
					String endTag = result ? "</CaptchaReply>" : "</CaptchaPollReply>";
					// If the end tag is missing, tagEnd is -1 and no body is returned.
					int tagEnd = gisInput.indexOf(endTag, tagStart + 1);

					if (tagEnd >= 0)
						xmlInput = gisInput.substring(tagStart, tagEnd + endTag.length());
				}
			}
		}

		return xmlInput;
	}

	public int getMessageType() {
		return messageType;
	}

	public String getReplyMessage() {
		return replyMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public int getRetryCount() {
		return retryCount;
	}

	protected String getText() {
		return text;
	}

	/**
	 * check if is a valid captcha xml string
	 * @param captchaXml
	 * @return true if captchaXml is valid, other wise false
	 */
	public boolean isCaptchaAvailable(String captchaXml) {
		// Only checks for an opening tag, so a body without a closing tag still counts as
		// available.
		if (StringUtils.isNullOrEmpty(captchaXml)) {
			ConnectionLogger.error("OM.CaptchaMessageParser", "Not a valid captcha");
			return false;
		}

		if (captchaXml.indexOf("<CaptchaReply>")>=0)
			return true;
		else
			return captchaXml.indexOf("<CaptchaPollReply>")>=0;
	}

	/**
	 * Matches only when the depth is equal and every name matches, so {"CaptchaReply"} does not
	 * match inside a wrapper element.
	 */
	public boolean isCurrentPath(String[] path) {
		// pathStack and path should be the same size
		if (path.length != pathStack.size()) {
			return false;
		}

		for (int i = 0; i < path.length; i++) {
			if (!pathStack.get(i).equals(path[i])) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean parse(String xmlInput) {

		ConnectionLogger.info("OM.CaptchaMessageParser", "Start CaptchaMessageParser.Parse");

		// The base parse runs first, before the empty check, presumably so the base class can set
		// up its message object.
		super.parse(xmlInput);

		if (StringUtils.isNullOrEmpty(xmlInput)) {
			return false;
		}

		xmlInput = extractCaptchaBody(xmlInput);
		if (StringUtils.isNullOrEmpty(xmlInput)) {
			ConnectionLogger.error("OM.CaptchaMessageParser", "Captcha body not found");
			return false;
		}

		processXmlResponse(xmlInput);

		return true;
	}

	/**
	 * process the xml token
	 * @param xpp
	 * @return Return true if we successfully processed the xml tag
	 *         otherwise return false
	 * @throws XmlPullParserException
	 */
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
		String tagName;

		switch (xpp.getEventType()) {
			case XmlPullParser.START_TAG:
				// The path stack already includes this tag, since it is pushed before processXml
				// runs.
				if (isCurrentPath(captchaReplyPath)) {
					ConnectionLogger.info("OM.CaptchaMessageParser", "Processing CaptchaReply");
					return true;
				}
				else if (isCurrentPath(captchaPollReplyPath)) {
					ConnectionLogger.info("OM.CaptchaMessageParser", "Processing CaptchaPollReply");
					return true;
				}
				break;

			case XmlPullParser.END_TAG:
			{
				if (isCurrentPath(captchaReplyMessageTypePath)||isCurrentPath(captchaPollMessageTypePath))
					tagName=messageTypeTag;
				else if (isCurrentPath(captchaReplyResponseCodePath)||isCurrentPath(captchaPollResponseCodePath))
					tagName=responseCodeTag;
				else if (isCurrentPath(captchaReplyRetryPath)||isCurrentPath(captchaPollRetryPath))
					tagName=retryTag;
				else if (isCurrentPath(captchaReplyMessagePath)||isCurrentPath(captchaPollReplyMessagePath))
					tagName=replyMessageTag;
				else
					break;

				setCaptchaValue(tagName, getText());
				return true;
			}
		}

		return true;
	}
	
	/**
	 * convert string to xml then to a tree and save the information
	 * 
	 * @param xmlInput
	 */
	public void processXmlResponse(String xmlInput) {

		XmlPullParser xpp;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			xpp = factory.newPullParser();

			// getBytes uses the platform charset, and a null encoding lets the parser detect it,
			// so non-ASCII text depends on both.
			ByteArrayInputStream is = new ByteArrayInputStream(xmlInput.getBytes());
			xpp.setInput(is, null);

			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				// maintain the path
				if (xpp.getEventType() == XmlPullParser.START_TAG) {
					pathStack.add(xpp.getName());
					text = "";
				} else if (xpp.getEventType() == XmlPullParser.TEXT) {
					text = xpp.getText();
					// Only text that is exactly one newline is cleared; other whitespace-only text
					// stays and is trimmed later where needed.
					if (text.equals("\n"))
						text = "";
				}

				// process the token
				if (!processXml(xpp)) {
					// no need to process the rest
					return;
				}

				// remove the tag
				if (xpp.getEventType() == XmlPullParser.END_TAG)
					pathStack.remove(pathStack.size() - 1);

				// nextToken reports comments and whitespace as well as tags; anything other than
				// tags and text just passes through.
				xpp.nextToken();
			}
		} catch (Exception ex) {
			ConnectionLogger.error("OM.CaptchaMessageParser", ex.getMessage());
		}
	}

	/**
	 * Sets the captcha values based on the xml tags
	 * 
	 * @param tagName
	 * @param tagValue
	 */
	protected void setCaptchaValue(String tagName, String tagValue) {
		ConnectionLogger.info("OM.CaptchaMessageParser", "Captcha Tag Name: " + tagName + " Captcha Tag value:" + tagValue);

		if (tagName.equalsIgnoreCase(messageTypeTag)) {
			// Like RetryLimit, a non-numeric value throws and stops the parse in
			// processXmlResponse.
			messageType=Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase(responseCodeTag)) {
			responseCode=Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase(retryTag)) {
			retryCount=Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase(replyMessageTag)) {
			replyMessage=tagValue.trim();
		}
	}
}
