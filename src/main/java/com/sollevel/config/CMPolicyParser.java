/*
 * Turns CMPolicy XML pull events into per-network policy records and session timeout settings.
 * processXml is called once per event and keeps state between calls. A Policy start clears
 * currentNetwork, a Condition start records its Operator, and a Network.Name end under Operator
 * "InList" creates a NetworkPolicy and stores it in networkPolicies. Method flags and
 * Rename/Annotate parameters then go to that record. Session timeout methods and parameters go to
 * the WiFi session limit controller taken from CMPolicyManager. Because operator, methodName and
 * parameterName are read on later events, Condition must come before Network.Name and Method
 * before its Parameters.
 */
package com.sollevel.config;

import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.SessionLimitController;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the CMPolicy XML file.
 */
public class CMPolicyParser extends BaseXmlParser {
	/** name and type of the policy file */
	public static final PolicyFileName log = new PolicyFileName("CMPolicy", "XML");

	// tags to check for in Xml file
    private final String rootTag = "CMPolicy";
    private final String eventTag = "Event";
    private final String policyTag = "Policy";
    private final String criteriaTag = "Criteria";
    private final String conditionTag = "Condition";
    private final String operatorTag = "Operator";
    private final String networkNameTag = "Network.Name";
    private final String actionListTag = "ActionList";
    private final String methodTag = "Method";
    private final String nameTag = "Name";
    private final String parameterTag = "Parameter";
    
    // Paths to match Xml files
     private final String policyPath[] = 
     	{ rootTag, policyTag };
     
     /**
      * Each path lists element names from the root element down to the element it identifies, for
      * use with isCurrentPath.
      */
     private final String eventPath[] = 
     	{ rootTag, policyTag, eventTag };
     
     private final String conditionPath[] = 
     	{ rootTag, policyTag, criteriaTag, conditionTag };
     
     private final String networkPath[] = 
     	{ rootTag, policyTag, criteriaTag, conditionTag, networkNameTag };
     
     private final String methodPath[] = 
     	{ rootTag, policyTag, actionListTag, methodTag };
     
     private final String parameterPath[] =
    	{ rootTag, policyTag, actionListTag, methodTag, parameterTag };
     
    // method values
    private final String sortToTopValue = "SortToTop";
    private final String disableOthersValue = "DisableAllOtherConnections";
    private final String renameValue = "Rename";
    
    // parameter values
    private final String networkNameValue = "NetworkName";
    
    /**
     * Despite the heading, these three values are compared with the Method Name attribute in
     * processXml, not with Parameter names.
     */
    private final String disableAutoConnectValue = "DisableAutoConnect";
    private final String doNotShowValue = "DoNotShow";
    private final String showAsDisabledValue = "ShowAsDisabled";
    
    // conditionValues
    private final String inListValue = "InList";
    private final String networkScanValue = "NetworkScan";
    
    // methodValues
    private final String annotateValue = "Annotate";
    /**
     * annotateValue is a Method name, and annotationValue is the Parameter name expected under it;
     * both must match for the text to become the annotation.
     */
    private final String annotationValue = "Annotation";
    
    // Session timeout policy values
    private final String warnSessionTimeoutValue = "WarnSessionTimeout";
    /**
     * Both method names turn the session timeout on; they differ only in the warnOnTimeout value
     * they set (true for the first, false for the second).
     */
    private final String warnDisconnectTimeoutValue = "WarnDisconnectSessionTimeout";
    /**
     * Parameter names whose text is forwarded to the session limit controller, but only when the
     * enclosing policy has no matched network.
     */
    private final String userMessageValue = "UserMessage";
    private final String sessionTimeoutValue = "SessionTimeout";
    private final String warnBeforeValue = "WarnBefore";
    
    // local objects to parse values from the Xml into.
	private String eventText = "";
	/**
	 * Starting with empty strings lets the equals calls in processXml run before any Condition,
	 * Method or Parameter has been seen.
	 */
	private String operator = ""; 
	private String methodName = "";
	private String parameterName = "";
	private String userMessageId;
	private String sessionTimeout;
	private String warnBefore;
	private boolean timeoutEnabled = false;
	private boolean warnOnTimeout;
	
	private SessionLimitController sessionLimit;

	/**
	 * HashMap.put replaces an earlier entry, so a later InList policy naming the same network
	 * overrides the first record.
	 */
	private HashMap<String /* Network Name*/, NetworkPolicy> networkPolicies;
	/**
	 * Stays null from each Policy start until an InList Network.Name ends; while null, parameters
	 * are routed to the session controller instead.
	 */
	private NetworkPolicy currentNetwork;
 
	public CMPolicyParser() {
		super();
		
		// Fetched once here; every timeout value parsed below and the flags cleared by reset() are
		// written to this controller.
		sessionLimit = CMPolicyManager.getInstance().getWIFISessionLimit();
		networkPolicies = new HashMap<String, NetworkPolicy>();
	}
	
	// Policy settings applied to a single network, keyed by its name.
	public class NetworkPolicy {
		
		/**
		 * Flags start false and the parser only ever sets them to true, so an absent Method leaves
		 * the default.
		 */
		private String networkName;
		private boolean sortToTop = false;
		private String renamedNetwork;
		private String annotation;
		private boolean disableAutoConnect = false;
		private boolean disableOthers;
		private boolean doNotShow = false;
		private boolean showAsDisabled = false;
		
		public NetworkPolicy(String name) {
			networkName = name;
		}
		
		public boolean getDoNoShow() {
			return doNotShow; 
		}
		
		public boolean getSortToTop() {
			return sortToTop;
		}
		
		public void setAnnotation(String annotate) {
			annotation = annotate; 
		}
		
		public void setDisableAutoConnect(boolean disableAutoConnect) {
			this.disableAutoConnect = disableAutoConnect;
		}
		
		public void setDisableOthers(boolean disableOthers) {
			this.disableOthers = disableOthers;
		}
		
		public void setDoNotShow(boolean doNotShow) {
			this.doNotShow = doNotShow;
		}
		
		public void setRenamedNetwork(String renamed) {
			renamedNetwork = renamed; 
		}
		
		public void setShowAsDisabled(boolean showAsDisabled) {
			this.showAsDisabled = showAsDisabled;
		}
		
		public void setSortToTop(boolean sortToTop) {
			this.sortToTop = sortToTop;
		}
	}
	
	/**
	 * Returns null for a name that no InList condition has registered.
	 */
	NetworkPolicy getNetworkPolicy(String name) {
		return networkPolicies.get(name);
	}
	
	/** Process Xml File and save different fields in class variables. */
	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {
		
		switch (parser.getEventType()) {
		
		case XmlPullParser.START_TAG:
			
			if (isCurrentPath(policyPath)) {
				currentNetwork = null;
			}
			else if (isCurrentPath(conditionPath)){
				// Stored for the Network.Name end tag that follows; only the value "InList" causes
				// a network record to be created.
				operator = parser.getAttributeValue(null, operatorTag);
			}
			else if (isCurrentPath(methodPath)) {
				// Kept in a field because Parameter end tags under this Method read it to decide
				// where the text goes.
				methodName = parser.getAttributeValue(null, nameTag);
				
				// Check which method name we have found just now. Depending
				// upon that fill the condition of corresponding getter method
				if (currentNetwork != null) {
					// Only flag-style methods are applied here; Rename and Annotate take effect
					// later, when their Parameter text arrives.
					if (methodName.equals(sortToTopValue)) {
						currentNetwork.setSortToTop(true);
					} 
					else if (methodName.equals(doNotShowValue)) {
						currentNetwork.setDoNotShow(true);
					}
					else if (methodName.equals(disableAutoConnectValue)) {
						currentNetwork.setDisableAutoConnect(true);
					}
					else if (methodName.equals(showAsDisabledValue)) {
						currentNetwork.setShowAsDisabled(true);
					}
					else if (methodName.equals(disableOthersValue)) {
						currentNetwork.setDisableOthers(true);
					}
				}
				
				// Checked whether or not a network was matched, so a timeout method inside a
				// network policy still updates the controller. For example,
				// Name="WarnDisconnectSessionTimeout" sets enabled true and warn false.
				if (methodName.equals(warnSessionTimeoutValue))
				{
					timeoutEnabled = true;
					warnOnTimeout = true;
				}
				else if (methodName.equals(warnDisconnectTimeoutValue))
				{
					timeoutEnabled = true;
					warnOnTimeout = false;
				}
				else {
					// Any other method name leaves the switch here, so the controller is written
					// only for the two timeout methods.
					break;
				}
				sessionLimit.setTimeoutEnabled(timeoutEnabled);
				sessionLimit.setWarntimeout(warnOnTimeout);
				
			}
			else if (isCurrentPath(parameterPath)) {
				parameterName = parser.getAttributeValue(null, nameTag);
			}
			break;
			
		case XmlPullParser.END_TAG:
			if (isCurrentPath(eventPath)) {
				eventText = getText();
			}
			else if (isCurrentPath(networkPath) && operator.equals(inListValue)) {
				// A Network.Name element only opens a new policy when its Condition had
				// Operator="InList"; it becomes the target of every Method and Parameter that
				// follows, until the next such network or the next policy.
				currentNetwork = new NetworkPolicy(getText());
				networkPolicies.put(currentNetwork.networkName, currentNetwork);
			}
			else if (isCurrentPath(parameterPath)) {
				String text = getText(); 
				
				// Parameters are routed by whether the current policy matched a network; inside
				// such a policy, session timeout parameters are not forwarded.
				if (currentNetwork != null) {
					// For example, Method Name="Rename" with Parameter Name="NetworkName" and text
					// "Guest" sets the renamed network to "Guest"; any other pairing is ignored.
					if ((methodName.equals(renameValue)) && (parameterName.equals(networkNameValue))){
						currentNetwork.setRenamedNetwork(text);
					}
					else if ((methodName.equals(annotateValue)) && (parameterName.equals(annotationValue))){
						currentNetwork.setAnnotation(text);
					}
				}
				else {
					
					// Values are passed to the controller exactly as the text appears, without
					// parsing; a later parameter with the same name overwrites the earlier value.
					if (parameterName.equals(sessionTimeoutValue))
					{
						sessionTimeout = text;
						sessionLimit.setSessionTimeout(sessionTimeout);
					} 
					else if (parameterName.equals(warnBeforeValue)) 
					{
						warnBefore = text;
						sessionLimit.setWarnbefore(warnBefore);
					} 
					else if (parameterName.equals(userMessageValue)) 
					{
						userMessageId = text;
						sessionLimit.setWarningMessageId(userMessageId);
					}
				}
			}
			
			break;
		
		default:
			break;
		}
		
		// Returns true for every event type, including those not handled above.
		return true;
	}
	/** Clears the network policies and disables the session timeout warnings */
	public void reset() {
		if (networkPolicies != null)
			networkPolicies.clear();
	
		// Only the two flags are cleared; the timeout, warn-before and message values last set on
		// the controller stay as they were.
		sessionLimit.setTimeoutEnabled(false);
		sessionLimit.setWarntimeout(false);
	}
}
