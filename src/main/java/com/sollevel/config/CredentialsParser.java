/*
 * Collects credential and status values from an XML response by reacting to closing tags: when an
 * element ends, the inherited path check decides which field receives that element's text from the
 * inherited getText. Callers read the values back through the getters once parsing is done, so one
 * parser instance holds the result of one document. Only the password gets extra handling before
 * it is stored.
 */
package com.sollevel.config;

import com.sollevel.device.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CredentialsParser extends BaseXmlParser {
    
    /**
     * Element paths compared against the parser's current position; each one feeds the value field
     * of the same name declared below.
     */
    private String[] resultCodePath;
    private String[] resultMessagePath;
    private String[] serverTimePath;
    private String[] usernamePath;
    private String[] passwordPath;
    private String[] domainPath;
    private String[] prefixPath;
    private String[] dialerIdPath;
    private String[] pingTimePath;
    private String[] credTypePath;
    
    private String resultCode;
    private String resultMessage; 
    private String serverTime;	
    private String username;
    private String password;
    private String domain;
    private String prefix;
    private String dialerId;
    private String pingTime;
    private String credType;
    
    //Used in the dynamic credentials flow
    private String activationEmail;
	private String secret; 
    private String authToken;
    
    private String[] activationEmailPath;
    private String[] secretPath;
    private String[] authTokenPath;
    
	//Used in the ACA - auth-check/NAI flow
    private String[] dsResponseCodePath;
    private String[] dsResponseMsgPath;
    private String[] dsResponseStatusPath;
    
    private String dsResponseCode;
    private String dsResponseMsg;
    private String dsResponseStatus;
    
    public CredentialsParser() {
        
    }
    
    public String getActivationEmail(){
    	return activationEmail;
    }
    
	public String getAuthToken(){
		return authToken;
	}

	public String getCredType() {
		return credType;
	}
	
	public String getDSResponseCode(){
		return this.dsResponseCode;
	}
	
	public String getDSResponseMsg(){
		return this.dsResponseMsg;
	}
	
	public String getDSResponseStatus(){
		return this.dsResponseStatus;
	}
	
	public String getDialerId(){
		return dialerId;
	}
    
    public String getDomain() {
        return domain;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getPrefix() {
        return prefix;
    }
	
	public String getSecret(){
		return secret;
	}
    
    public String getUsername() {
        return username;
    }

    /**
     * Acts only on END_TAG events, so a value is taken once its element is complete, and start
     * tags and text events fall through untouched. The else-if chain stops at the first path that
     * matches, so if two path arrays named the same element, only the earlier field would be set.
     * It returns true for every event.
     */
    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
    
        switch (parser.getEventType()) {
        case XmlPullParser.END_TAG:
            if (isCurrentPath(resultCodePath))
                resultCode = getText();

            else if (isCurrentPath(resultMessagePath))
                resultMessage = getText();

            else if (isCurrentPath(serverTimePath))
                serverTime = getText();
            
            else if (isCurrentPath(dialerIdPath))
            	dialerId = getText();

            else if (isCurrentPath(pingTimePath))
            	pingTime = getText();

            else if (isCurrentPath(usernamePath))
            	username = getText();

            else if (isCurrentPath(passwordPath)) {
		        // Only a value that is exactly one space is turned into an empty string. For
		        // example, " " becomes "", while "  " (two spaces) or " a" go on to
		        // StringUtils.null2Empty without the space rule applying.
		        password = getText();

		        // a password of " " is set to empty string
		        if (password != null && password.length() == 1 && password.contains(" ")) {
		            password = "";
		        }
		        else	
		            password = StringUtils.null2Empty(password);	
		    }
		      else if (isCurrentPath(domainPath))
		      	domain = getText();
		
		      else if (isCurrentPath(prefixPath))
		      	prefix = getText();
		    
		      else if (isCurrentPath(credTypePath)) {
		    	  credType = getText();
		      }
		      else if (isCurrentPath(activationEmailPath)) {
		    	  activationEmail = getText();
		      }
		      else if (isCurrentPath(secretPath)) {
		    	  secret = getText();
	    	  }
		      else if (isCurrentPath(authTokenPath)) {
		    	  authToken = getText();
		      }
		      else if (isCurrentPath(dsResponseCodePath)) {
		    	  dsResponseCode = getText();
		      }
		      else if (isCurrentPath(dsResponseMsgPath)) {
		    	  dsResponseMsg = getText();
		      }
		      else if (isCurrentPath(dsResponseStatusPath)) {
		    	  dsResponseStatus = getText();
		      }
	    }
        return true;
    }

}
