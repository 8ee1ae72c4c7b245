/*
 * Reads an accounts policy XML document into flat settings fields. BaseXmlParser.readXML pushes
 * each tag name onto a path stack and calls processXml for every event, and processXml matches
 * that stack against the fixed path arrays below. Start tags supply attributes: the account name,
 * UseDefault flags, resource references and the ACA flag. End tags supply element text and YES/NO
 * booleans, read through getText and getBoolean. Fields start with defaults, so absent elements
 * leave them unchanged, and setUpAutoAssignedAccounts can overwrite several of them afterwards.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.StringUtils;

public class AccountsXmlParser extends BaseXmlParser 
{
	/**
	 * Element names as they appear in the XML; matching is exact and case-sensitive because
	 * isCurrentPath compares with String.equals.
	 */
	private final String accountTag 					= "Account";
	private final String accountsTag					= "Accounts";
	private final String allowEditCacheTag 				= "AllowEditCache";
	private final String allowModifyTag 				= "AllowModify";
	private final String attributesTag 					= "Attributes";
	private final String authFormatTag					= "AuthFormat";
	private final String cacheTag 						= "Cache";
	private final String defaultValueTag 				= "DefaultValue";
	private final String displayTag 					= "Display";
	private final String displayTextTag 				= "DisplayText";
	private final String domainTag 						= "Domain";
	private final String listTag 						= "List";
	private final String nameTag 						= "Name";
	private final String passwordTag 					= "Password";
	private final String prefixTag 						= "Prefix";
	private final String showTag 						= "Show";
	private final String typeTag 						= "Type";
	private final String usernameTag 					= "Username";
	private final String valueTag 						= "Value";
	private final String useDefaultTag					= "UseDefault";
	private final String resourceFileTag				= "ResourceFile";
	private final String resourceIdTag					= "ResourceID";
	private final String descriptionTag					= "Description";
	private final String preAuthValidationTag			= "PreAuthValidation";
	private final String acaTag							= "ACA";
	
	/**
	 * Each path lists the full chain of element names from the root, and isCurrentPath matches
	 * only when the stack has exactly this depth. For example, <Accounts><Account Name="x"> gives
	 * the stack [Accounts, Account] and selects this path, while an Account nested one level
	 * deeper would not match.
	 */
	private final String[] accountPath 					= { accountsTag, accountTag };
	private final String[] accountDisplayTextPath 		= { accountsTag, accountTag, displayTextTag };
	private final String[] accountDescriptionPath 		= { accountsTag, accountTag, descriptionTag };
	/**
	 * Show, AllowModify and DisplayText under Prefix/Display are read as text at their end tags;
	 * Show also marks prefixShowSet.
	 */
	private final String[] prefixShowPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		prefixTag, 
		displayTag, 
		showTag 
	};

	private final String[] prefixAllowModifyPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		prefixTag, 
		displayTag, 
		allowModifyTag 
	};
	
	private final String[] prefixDisplayTextPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		prefixTag, 
		displayTag, 
		displayTextTag
	};
	
	private final String[] prefixDefaultValuePath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		prefixTag, 
		defaultValueTag 
	};

	private final String[] usernameDefaultValuePath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		usernameTag, 
		defaultValueTag 
	};

	private final String[] passwordDefaultValuePath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		passwordTag, 
		defaultValueTag 
	};

	/**
	 * Matched at the start tag only, so even an empty <Domain/> sets domainConfigured.
	 */
	private final String[] domainPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		domainTag 
	};
	
	/**
	 * Every <Value> under Domain/List is appended, so repeated values appear more than once in
	 * domainList.
	 */
	private final String[] domainListValuePath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		domainTag, 
		listTag, 
		valueTag 
	};
	
	private final String[] domainShowPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		domainTag, 
		displayTag, 
		showTag 
	};
	private final String[] authFormatPath = 
	{ 
		accountsTag,
		accountTag,
		attributesTag,
		authFormatTag
	};

	private final String[] usernameAllowModifyPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		usernameTag, 
		displayTag, 
		allowModifyTag 
	};

	private final String[] domainAllowModifyPath =
	{ 
		accountsTag, 
		accountTag, 
		attributesTag,
		domainTag,
		displayTag,
		allowModifyTag
	};
	
	private final String[] passwordAllowModifyPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		passwordTag, 
		displayTag, 
		allowModifyTag 
	};
	
	/**
	 * AllowEditCache sits under Password/Cache, not under Password/Display like the other password
	 * flags.
	 */
	private final String[] passwordAllowEditCachePath = 
	{
		accountsTag,
		accountTag,
		attributesTag,
		passwordTag,
		cacheTag,
		allowEditCacheTag
	};

	private final String[] usernameDisplayTextPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		usernameTag, 
		displayTag, 
		displayTextTag 
	};
	
	private final String[] domainDisplayTextPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		domainTag, 
		displayTag, 
		displayTextTag 
	};
	
	private final String[] passwordDisplayTextPath = 
	{ 
		accountsTag, 
		accountTag, 
		attributesTag, 
		passwordTag, 
		displayTag, 
		displayTextTag 
	};
	
	/**
	 * These two paths sit directly under the Accounts root, not inside an Account.
	 */
	private final String[] preAuthValidationPath = 
	{ 
		accountsTag, 
		preAuthValidationTag 
	};
	
	private final String[] acaPath = 
	{ 
		accountsTag, 
		acaTag 
	};

	/**
	 * Parsed results, holding the values used when an element is absent. Each Account in a
	 * document writes into the same fields, so with several accounts the last one read wins. The
	 * exception is domainList, which collects values from all of them.
	 */
	private String prefix = "";
	private ArrayList<String> domainList = new ArrayList<String>();
	private boolean showDomain = true;
	private boolean prefixShow = false;
	private boolean allowModifyUsername = true;
	private boolean allowModifyDomain = true;
	private boolean allowModifyPassword = true;
	private boolean allowModifyPrefix = false;
	private boolean allowEditCache = true;
	private boolean usernameUseDefault = false;
	private boolean passwordUseDefault = false;
	private boolean domainUseDefault = false;
	private boolean prefixUseDefault = false;
	private String prefixDisplayText = "";
	private String usernameDisplayText = "";
	private String domainDisplayText = "";
	private String passwordDisplayText = "";
	private boolean prefixShowSet = false;
	private String usernameDefault = "";
	private String passwordDefault = "";
	/**
	 * Returned unchanged by getAuthFormat when no AuthFormat element was read and
	 * setUpAutoAssignedAccounts has not replaced it.
	 */
	private String authFormat = "%a%u@%d";	
	private String accountDisplayText = "";
	private String accountName = "";
	private String resourceFilename = "";
	private String accountDescription = "";
	private boolean domainConfigured = false;
	private boolean preAuthValidationEnabled = false;
	private boolean acaEnabled = false;
	
	/**
	 * Describes the policy file this parser reads, by name and type; built once and shared by all
	 * instances.
	 */
	public static final PolicyFileName accountsDescriptor =
		new PolicyFileName("Accounts", "XML");

	// Resource ID and resource file of the localizable entries, keyed by entry name.
	Map<String, ResourceEntry> resourceMap = new HashMap<String, ResourceEntry>();
	
	/**
	 * Scratch holder reused by each resource branch. After a branch it holds the ResourceFile
	 * attribute last read, or null when that attribute is absent.
	 */
	String resourceRef;
	
	/**
	 * Reads an attribute with no namespace; XmlPullParser returns null when the attribute is
	 * missing, so callers get null rather than an empty string.
	 */
	private String readAttribute(XmlPullParser parser, String attribute)
    {
			return parser.getAttributeValue(null, attribute);
    }

	@Override
	protected boolean processXml(XmlPullParser parser) throws  XmlPullParserException 
	{
		// Every branch ends by returning true, so parsing never stops early from here. The start
		// and end events of the same element can both be handled, as for the DisplayText elements.
		switch (parser.getEventType())
		{
			case XmlPullParser.START_TAG:
				if (isCurrentPath(accountPath))
				{
					// Null when the Account tag has no Name attribute.
					accountName = readAttribute(parser, nameTag);
					return true;
				}
				// check the resources item kind of entires
				else if (isCurrentPath(accountDescriptionPath))
				{
					// Records where the localized description lives. A second Description element
					// replaces this entry, because the map key is fixed.
					ResourceEntry resourceEntry = new ResourceEntry();
					resourceRef = readAttribute(parser, resourceIdTag);
					resourceEntry.setResourceId(resourceRef);					
					resourceRef = readAttribute(parser, resourceFileTag);
					resourceEntry.setResourceFileName(resourceRef);
					resourceMap.put("Description", resourceEntry);
				}
				else if (isCurrentPath(domainPath))
				{
					domainConfigured = true;
					return true;
				}
				else if (isCurrentPath(prefixDisplayTextPath))
				{
					// The UseDefault flag is taken from the start tag and stored, but the prefix
					// end-tag branch below stores the text whatever this flag holds.
					prefixUseDefault = useDefaultResourceValue(parser);
					ResourceEntry resourceEntry = new ResourceEntry();
					resourceRef = readAttribute(parser, resourceIdTag);
					resourceEntry.setResourceId(resourceRef);					
					resourceRef = readAttribute(parser, resourceFileTag);
					resourceEntry.setResourceFileName(resourceRef);
					resourceMap.put("Prefix", resourceEntry);
				}				
				else if (isCurrentPath(usernameDisplayTextPath)) 
				{
					// UseDefault="yes" in any case sets this flag, and the end-tag branch then
					// skips the element text, so usernameDisplayText keeps its previous value.
					usernameUseDefault = useDefaultResourceValue(parser);
					ResourceEntry resourceEntry = new ResourceEntry();
					resourceRef = readAttribute(parser, resourceIdTag);
					resourceEntry.setResourceId(resourceRef);					
					resourceRef = readAttribute(parser, resourceFileTag);
					resourceEntry.setResourceFileName(resourceRef);
					// The username entry's ResourceFile also becomes the parser-wide file name
					// returned by getResourceFilename.
					resourceFilename = resourceRef;
					resourceMap.put("Username", resourceEntry);
				}
				else if (isCurrentPath(domainDisplayTextPath))
				{
					domainUseDefault = useDefaultResourceValue(parser);
					ResourceEntry resourceEntry = new ResourceEntry();
					resourceRef = readAttribute(parser, resourceIdTag);
					resourceEntry.setResourceId(resourceRef);					
					resourceRef = readAttribute(parser, resourceFileTag);
					resourceEntry.setResourceFileName(resourceRef);
					resourceMap.put("Domain", resourceEntry);
				}
				else if (isCurrentPath(passwordDisplayTextPath))
				{
					passwordUseDefault = useDefaultResourceValue(parser);
					ResourceEntry resourceEntry = new ResourceEntry();
					resourceRef = readAttribute(parser, resourceIdTag);
					resourceEntry.setResourceId(resourceRef);					
					resourceRef = readAttribute(parser, resourceFileTag);
					resourceEntry.setResourceFileName(resourceRef);
					resourceMap.put("Password", resourceEntry);
				}
				else if (isCurrentPath(acaPath))
				{
					// Only an Enabled value of yes, ignoring case, sets the flag. Any other value
					// leaves it unchanged, so parsing never sets it back to false.
					String enabledAttr = StringUtils.null2Empty(readAttribute(parser, "Enabled"));
					if (enabledAttr.equalsIgnoreCase("yes"))
						acaEnabled = true;
				}
				break;
			// At an end tag the stack still includes the closing element, because readXML pops it
			// only after processXml returns. getText holds the text read since that element's
			// start tag.
			case XmlPullParser.END_TAG:
				if (isCurrentPath(prefixDefaultValuePath))
				{
					// An empty <DefaultValue/> gives an empty prefix, because readXML resets the
					// text at each start tag.
					prefix = getText();
					return true;
				}
				else if (isCurrentPath(domainListValuePath))
				{
					domainList.add(getText());
					return true;
				}
				else if (isCurrentPath(domainShowPath))
				{
					// getBoolean is true only for YES in any case; anything else, including an
					// empty element, gives false, so <Show/> hides the domain.
					showDomain = getBoolean();
					return true;
				}
				else if (isCurrentPath(usernameAllowModifyPath))
				{
					allowModifyUsername = getBoolean();
					return true;
				}
				else if (isCurrentPath(domainAllowModifyPath))
				{
					allowModifyDomain = getBoolean();
					return true;
				}
				else if (isCurrentPath(passwordAllowModifyPath))
				{
					allowModifyPassword = getBoolean();
					return true;
				}
				else if (isCurrentPath(prefixShowPath))
				{
					// prefixShowSet records that the element was present, which tells an explicit
					// NO apart from the default false.
					prefixShowSet = true;
					prefixShow = getBoolean();
					return true;
				}
				else if (isCurrentPath(prefixAllowModifyPath))
				{
					allowModifyPrefix = getBoolean();
					return true;
				}
				else if (isCurrentPath(prefixDisplayTextPath))
				{
					prefixDisplayText = getText();
					return true;
				}
				else if (isCurrentPath(usernameDefaultValuePath)) 
				{
					usernameDefault = getText();
					return true;
				}
				else if (isCurrentPath(passwordDefaultValuePath)) 
				{
					passwordDefault = getText();
					return true;
				}
				else if (isCurrentPath(usernameDisplayTextPath)) 
				{
					// Skipped when UseDefault was YES at the start tag, leaving the display text
					// empty or at its earlier value.
					if (!usernameUseDefault)
					{
						usernameDisplayText = getText();
						return true;
					}
				}
				else if (isCurrentPath(domainDisplayTextPath)) 
				{
					if (!domainUseDefault)
					{
						domainDisplayText = getText();
						return true;
					}
				}
				else if (isCurrentPath(passwordDisplayTextPath)) 
				{ 
					if (!passwordUseDefault)
					{
						passwordDisplayText = getText();
						return true;
					}
				}
				else if (isCurrentPath(passwordAllowEditCachePath)) 
				{
					allowEditCache = getBoolean();
					return true;
				}
				else if (isCurrentPath(authFormatPath)) 
				{
					// Replaces the default format, even with an empty string when the element has
					// no text.
					authFormat = getText();
				}
				else if (isCurrentPath(accountDisplayTextPath))
				{
					accountDisplayText = getText();
					return true;
				}
				else if (isCurrentPath(accountDescriptionPath))
				{
					accountDescription = getText();
					return true;
				}
				else if (isCurrentPath(preAuthValidationPath))
				{
					// The stored value is true only when the element text is YES, ignoring case.
					preAuthValidationEnabled = false;
					preAuthValidationEnabled = getBoolean();
					return true;
				}
				break;
		}
		return true;
	}
	
	/**
	 * True only when an ACA element had Enabled=yes, or when setUpAutoAssignedAccounts passed
	 * true.
	 */
	public boolean getIsAcaEnabled()
	{
		return acaEnabled;
	}
	
	public boolean getIsPreAuthValidationEnabled()
	{
		return preAuthValidationEnabled;
	}
	
	
	/**
	 * Overwrites parsed settings with values the caller supplies. Called after readXML, it
	 * replaces what the file set; a later readXML can overwrite these fields again.
	 * domainConfigured is taken from authFormatSupported.
	 */
	public void setUpAutoAssignedAccounts(boolean allowEditPrefix, String autoAssignedPrefix, boolean authFormatSupported,
		boolean acaSupported, boolean preAuthValidation, String authFormat, String resourceFilename)
	{
		this.domainConfigured = authFormatSupported;
		this.prefix = autoAssignedPrefix;
		this.allowModifyPrefix = allowEditPrefix;
		this.acaEnabled = acaSupported;
		this.preAuthValidationEnabled = preAuthValidation;
		this.authFormat = authFormat;
		this.resourceFilename = resourceFilename;
	}

	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * Returns the internal list itself, so a caller's changes are seen by this parser.
	 */
	public ArrayList<String> getDomainList()
	{
		return domainList;
	}

	public boolean showDomain()
	{
		return showDomain;
	}

	public boolean allowModifyUsername()
	{
		return this.allowModifyUsername;
	}

	public boolean allowModifyDomain()
	{
		return this.allowModifyDomain;
	}

	public boolean allowModifyPassword()
	{
		return this.allowModifyPassword;
	}

	public boolean allowModifyPrefix()
	{
		return this.allowModifyPrefix;
	}

	public boolean allowEditCache()
	{
		return this.allowEditCache;
	}

	public String usernameDefaultValue()
	{
		return this.usernameDefault;
	}

	public String passwordDefaultValue()
	{
		return this.passwordDefault;
	}

	public String getAuthFormat()
	{
		return this.authFormat;
	}
	
	public String getResourceFilename()
	{
		return this.resourceFilename;
	}

	/**
	 * True once any Domain element under Attributes was seen, or as last set by
	 * setUpAutoAssignedAccounts.
	 */
	public boolean isDomainConfigured()
	{
		return this.domainConfigured;
	}
}
