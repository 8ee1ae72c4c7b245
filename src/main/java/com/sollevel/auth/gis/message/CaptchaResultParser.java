/*
 * Runs the CaptchaParser parse, and only when it returns true copies the message type, response
 * code, retry count and reply message into the CaptchaMessage that initialize created.
 */
package com.sollevel.auth.gis.message;

public class CaptchaResultParser extends CaptchaParser {
	public CaptchaMessage getGCMessage() {
		return (CaptchaMessage) message;
	}

	@Override
	protected void initialize() {
		message = new CaptchaMessage();
	}

	@Override
	public boolean parse(String xmlInput) {
		if (super.parse(xmlInput)) {
			getGCMessage().setCaptchaResponseCode(super.getResponseCode());
			getGCMessage().setCaptchaMessageType(super.getMessageType());
			getGCMessage().setCaptchaRetryCount(super.getRetryCount());
			getGCMessage().setCaptchaReplyMessage(super.getReplyMessage());

			return true;
		}

		return false;
	}
}
