/*
 * Reads a network directory XML stream and turns each WifiEntryPoint element into one database row
 * through WifiNetworkHelper.insert. BaseXmlParser drives the parse and hands each event to
 * processXml. Start tags reset the per-entry fields and capture attributes. End tags store element
 * text in fields chosen by matching the current tag path. Each AuthProcedure end builds an
 * EapConfig and keeps it in authProcedures under its Name attribute. Each WifiEntryPoint end looks
 * up its AuthenticationMethod text in that map and merges the matching config into the row.
 * readXML wraps the whole stream in one transaction. setCertificatePath and setDirectoryID are
 * read during parsing, so they must be called before readXML.
 */
package com.sollevel.config;

import com.sollevel.config.WifiNetworkRecord.EapConfig;
import com.sollevel.credential.CertificateInfo;
import com.sollevel.credential.CredentialType;
import com.sollevel.credential.SimpleNaiTemplate;
import com.sollevel.credential.TypedNaiTemplate;
import com.sollevel.cert.CertKey;
import com.sollevel.cert.CertificateManager;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DirectoryParser extends BaseXmlParser
{
    // tags of directory xml 
    private final String tagNetworkDirectory    = "NetworkDirectory";
    private final String tagWifiEntryPoint      = "WifiEntryPoint";
    private final String tagBroadcast           = "Broadcast";
    private final String tagSecurity            = "Security";
    private final String tagKeyValue            = "KeyValue";
    private final String tagPrefix              = "Prefix";
    private final String tagSuffix              = "Suffix";
    private final String tagAuthenticationMethod = "AuthenticationMethod";
    private final String tagLocalContentUrl     = "LocalContentURL";
    private final String tagPostConnectUrl      = "PostConnectURL";
    private final String tagUseGatewayReturnedUrl = "UseGatewayReturnedURL";
    private final String tagAuthProcedureList   = "AuthProcedureList";
    private final String tagAuthProcedure       = "AuthProcedure";
    private final String tagName                = "Name";
    private final String tagProtocol            = "Protocol";
    private final String tagAuthMode            = "AuthMode";
    private final String tagUser                = "User";
    private final String tagCredentialSource    = "CredentialSource";
    private final String tagAccount             = "Account";
    private final String tagOuterTunnel         = "OuterTunnel";
    private final String tagInnerTunnel         = "InnerTunnel";
    private final String tagDefinedCredentialSource = "DefinedCredentialSource";
    private final String tagFormat              = "Format";
    private final String tagServerCertificate   = "ServerCertificate";
    private final String tagValidateCertificate = "ValidateCertificate";
    private final String tagTrustedCAList       = "TrustedCAList";
    private final String tagServerNameList      = "ServerNameList";
    private final String tagTrue                = "true";
    private final String tagCA                  = "CA";
    private final String tagINPR                = "INPR";
    private final String tagSupportedPrefixList = "SupportedPrefixList";
    private final String tagSupportedPrefix     = "SupportedPrefix";
    private final String tagSupportedSuffixList = "SupportedSuffixList";
    private final String tagSupportedSuffix     = "SupportedSuffix";
    private final String tagCommonRateSelector  = "CommonRateSelector";
    private final String tagISEELEnabled        = "ISEELEnabled";
    private final String tagSSIDMatchRegExp     = "SSIDMatchRegExp";
    private final String tagWildCardPattern     = "WildCardPattern";
    private final String tagUserSpecified       = "UserSpecified"; 

    // tag paths
    private final String [] entryPath           = { tagNetworkDirectory, tagWifiEntryPoint };
    private final String [] broadcastPath       = { tagNetworkDirectory, tagWifiEntryPoint, tagBroadcast };
    private final String [] securityPath        = { tagNetworkDirectory, tagWifiEntryPoint, tagSecurity };
    private final String [] authMethodPath      = { tagNetworkDirectory, tagWifiEntryPoint, tagAuthenticationMethod };
    private final String [] prefixPath          = { tagNetworkDirectory, tagWifiEntryPoint, tagPrefix };
    private final String [] suffixPath          = { tagNetworkDirectory, tagWifiEntryPoint, tagSuffix };
    private final String [] keyValuePath        = { tagNetworkDirectory, tagWifiEntryPoint, tagKeyValue };
    private final String [] inprPath            = { tagNetworkDirectory, tagWifiEntryPoint, tagINPR };
    private final String [] useGatewayUrlPath   = { tagNetworkDirectory, tagWifiEntryPoint, tagPostConnectUrl, tagUseGatewayReturnedUrl };
    private final String [] localContentUrlPath = { tagNetworkDirectory, tagWifiEntryPoint, tagPostConnectUrl, tagLocalContentUrl };
    private final String [] ssidMatchPath       = { tagNetworkDirectory, tagWifiEntryPoint, tagSSIDMatchRegExp };
    private final String [] wildCardPath        = { tagNetworkDirectory, tagWifiEntryPoint, tagSSIDMatchRegExp, tagWildCardPattern };

    /**
     * Procedures are remembered only when their end tag is handled. An entry that names a
     * procedure appearing later in the document finds no config.
     */
    private final String [] authProcedurePath   = { tagNetworkDirectory, tagAuthProcedureList, tagAuthProcedure };
    /**
     * The null slot marks the element named after the protocol. Its handler stores that element's
     * own name as the protocol value.
     */
    private final String [] protocolPath        = { tagNetworkDirectory, tagAuthProcedureList, tagAuthProcedure, tagProtocol, null };
    private final String [] accountPath         = { tagNetworkDirectory, tagAuthProcedureList, tagAuthProcedure, tagProtocol, null, tagAuthMode, tagUser, tagCredentialSource, tagAccount };
    private final String [] outerTunnelFormatPath = { tagNetworkDirectory, tagAuthProcedureList, tagAuthProcedure, tagProtocol, null, tagAuthMode, tagUser, tagOuterTunnel, tagDefinedCredentialSource, tagFormat };
    private final String [] outerUserSpecifiedPath = { tagNetworkDirectory, tagAuthProcedureList, tagAuthProcedure, tagProtocol, null, tagAuthMode, tagUser, tagOuterTunnel, tagUserSpecified };
    private final String [] innerTunnelFormatPath = { tagNetworkDirectory, tagAuthProcedureList, tagAuthProcedure, tagProtocol, null, tagAuthMode, tagUser, tagInnerTunnel, tagDefinedCredentialSource, tagFormat };
    private final String [] serverCertificatePath = { tagNetworkDirectory, tagAuthProcedureList, tagAuthProcedure, tagProtocol, null, tagServerCertificate };
    private final String [] caPath    = { tagNetworkDirectory, tagAuthProcedureList, tagAuthProcedure, tagProtocol, null, tagServerCertificate, tagTrustedCAList, tagCA };
    private final String [] serverNamePath = { tagNetworkDirectory, tagAuthProcedureList, tagAuthProcedure, tagProtocol, null, tagServerCertificate, tagServerNameList, tagName };
    private final String [] supportedPrefixPath = { tagNetworkDirectory, tagWifiEntryPoint, tagSupportedPrefixList,tagSupportedPrefix };
    private final String [] supportedSuffixPath = { tagNetworkDirectory, tagWifiEntryPoint, tagSupportedSuffixList,tagSupportedSuffix };
    private final String [] rateSelectorPath = { tagNetworkDirectory, tagWifiEntryPoint, tagCommonRateSelector };
    private final String [] iseelPath = { tagNetworkDirectory, tagWifiEntryPoint, tagISEELEnabled }; 
    /**
     * Receives the transaction calls and one insert per entry.
     */
    private WifiNetworkHelper database;
    // keep record of parsing info until whole record is processed
    private String prefix = null;
    private String suffix = null;
    private String ssid = null;
    private String keyValue = null;
    private String security = null;
    private String authMethod = null;
    private SimpleNaiTemplate innerTunnelFormat;
    private TypedNaiTemplate outerTunnelFormat;
    private String protocol;
    private String accountName;
    private String authProcedureName;
    private String trustedCAs;
    private String validateCertificateAttr;
    private String caFileName;
    private String useGatewayUrl = null;
    private String localContentUrl = null;
    /**
     * Each WifiEntryPoint start tag sets this back to "true", so an entry without a Broadcast
     * element is stored as broadcasting.
     */
    private String broadcast = "true";  // default to broadcast
    private String inprValue = null;
    private boolean ssidMatchEnabled = false;
    private int     transactionCount = 0;
    private int     recordCount = 0;
    private String directoryId;
    private String certificatePath = null;
    /**
     * Never cleared, so procedures from an earlier readXML call on the same instance stay
     * available. A repeated procedure name replaces the earlier config.
     */
    private HashMap<String, EapConfig> authProcedures = new HashMap<String, EapConfig>();
    /**
     * Each item is appended after a comma, and trimLeadingChars drops the first comma when the
     * entry ends.
     */
    private String supportedPrefixes = "";
    private String supportedSuffixes = ""; 
    private String rateSelector = null;
    private String iseelEnabled = null;
    /**
     * Stays null until an SSIDMatchRegExp start tag creates a fresh list for the current entry.
     */
    private List<String> wildCardPatterns = null;
    private String serverNames = null;
    /**
     * Joins trusted CA names and server names into single strings, for example "a.pem|b.pem".
     */
    private char separator = '|'; 

    /**
     * Skips every leading occurrence of c and returns the rest. For example, ",A,B" with ',' gives
     * "A,B", ",,," gives "", and "" stays "". str must not be null.
     */
    private String trimLeadingChars( String str, char c )
    {
        StringBuilder s = new StringBuilder( str );
        int len = 0;
        while( len<s.length()&&s.charAt(len)==c )
            ++len;
        return s.substring( len, s.length() );
    }

    /**
     * Checks the current path against each known path and acts on the first one that matches.
     * AuthProcedure and WifiEntryPoint ends commit what the inner elements gathered, because those
     * inner end tags are handled before their parent's.
     */
    void handleEndTag( XmlPullParser parser ) throws IOException
    {
        TypedNaiTemplate template;
        String tagName = parser.getName();
        if( tagName == null )
            return;
        if( isCurrentPath(authProcedurePath) )
        {
            // A missing attribute, or any value other than "true" ignoring case, means no
            // validation.
            boolean isValidateCertificate = (validateCertificateAttr!=null)&&validateCertificateAttr.equalsIgnoreCase(tagTrue);
            EapConfig eapConfig = new EapConfig(accountName, protocol, 
                    authProcedureName, innerTunnelFormat, outerTunnelFormat, 
                    serverNames, trustedCAs, caFileName, isValidateCertificate);
            
            // When validation is requested, the flag is replaced by whether CertificateInfo finds
            // the certificates of the trusted CA list. A request with no matching certificates is
            // stored as false.
            if (isValidateCertificate )
            {
                boolean autoUpdate = CertificateInfo.isCertExist(eapConfig.getTrustedCAList());
                eapConfig.setValidateServerCertificate(autoUpdate);
            } 
            // A missing Name attribute gives a null key, which HashMap accepts.
            authProcedures.put(authProcedureName, eapConfig);
            
            
            // Clears the values gathered for this procedure so the next one does not inherit them.
            // authProcedureName is only replaced by the next start tag.
            protocol = null;
            innerTunnelFormat = null;
            outerTunnelFormat = null;
            caFileName = null;
            serverNames = null;
            trustedCAs = null;
            validateCertificateAttr = null;
            accountName = null;
        }            
        else if( isCurrentPath(outerTunnelFormatPath) )
        {
            // DefinedCredentialSource/Format and UserSpecified both write outerTunnelFormat, so
            // whichever ends last in the procedure wins. The credential type records which one it
            // was.
            template = new TypedNaiTemplate(CredentialType.DEFINED_SOURCE, this.getText());
            outerTunnelFormat = template;
        }
        else if( isCurrentPath(outerUserSpecifiedPath) )
        {
            template = new TypedNaiTemplate(CredentialType.USER_SPECIFIED, this.getText());
            outerTunnelFormat = template;
        }
        else if( isCurrentPath(innerTunnelFormatPath) )
        {
            innerTunnelFormat = new SimpleNaiTemplate(this.getText());
        }
        else if( isCurrentPath(caPath) )
        {
            // A CA file found under certificatePath becomes caFileName, and a later one replaces
            // it. Any other name is treated as a certificate held on the device and appended to
            // trustedCAs. With no file present for "a.pem" and "b.pem", the result is
            // "a.pem|b.pem".
            String fileName = this.getText();
            File f = new File(certificatePath+"/"+fileName);
            if (f != null && f.exists())
                caFileName = fileName; //certificate file provided in directory
            else
            {
                // certificate in device           	
                if(trustedCAs != null)
                {
                    StringBuffer sb = new StringBuffer(trustedCAs);
                    sb.append(separator).append(fileName);
                    trustedCAs = sb.toString();
                }
                else
                    trustedCAs = fileName;
            }            	
        }
        else if( isCurrentPath(accountPath) )
        {
            accountName = this.getText();
        }
        else if( isCurrentPath(protocolPath) )
        {
            // The element's own name, not its text, is the protocol.
            protocol = parser.getName();
        }        
        else if( isCurrentPath(prefixPath) )
        {
            prefix = this.getText();
        }
        else if( isCurrentPath(suffixPath) )
        {
            suffix = this.getText();
        }
        else if( isCurrentPath(keyValuePath) )
        {
            keyValue = this.getText();
        }
        else if( isCurrentPath(securityPath) )
        {
            security = this.getText();
        }
        else if( isCurrentPath(authMethodPath) )
        {
            authMethod = this.getText();
        }
        else if( isCurrentPath(localContentUrlPath) )
        {
            localContentUrl = this.getText();
        }
        else if( isCurrentPath(useGatewayUrlPath) )
        {
            useGatewayUrl = this.getText();
        }
        else if( isCurrentPath(inprPath) )
        {
            inprValue = this.getText();
        }
        else if( isCurrentPath(supportedPrefixPath) )
        {
            // Builds a comma list. "" becomes ",A", then ",A,B", which is trimmed to "A,B" at the
            // entry end.
            supportedPrefixes = supportedPrefixes+","+this.getText();
        }
        else if( isCurrentPath(supportedSuffixPath) )
        {
            supportedSuffixes = supportedSuffixes+","+this.getText();
        }
        else if( isCurrentPath(rateSelectorPath) )
        {
            rateSelector = this.getText();
        }
        else if( isCurrentPath(wildCardPath) )
        {
            String wcPattern = this.getText();
            // Null or empty patterns are skipped, and the rest are stored trimmed.
            if(!StringUtils.isNullOrEmpty(wcPattern))
                wildCardPatterns.add(wcPattern.trim());
        }
        else if( isCurrentPath(iseelPath) )
        {
        	iseelEnabled = this.getText();
        	iseelEnabled = iseelEnabled.trim();
        }
        else if( isCurrentPath(serverNamePath) )
        {
            // Server names are joined with the separator in document order, for example "s1|s2".
            String serverName = this.getText();
            if(serverNames != null)
            {
                StringBuffer sb = new StringBuffer(serverNames);
                sb.append(separator).append(serverName);
                serverNames = sb.toString();
            }
            else
                serverNames = serverName;
        }        
        else if( isCurrentPath(broadcastPath) )
        {
            broadcast = this.getText();
        }
        else if( isCurrentPath(entryPath) )
        {
            // The entry's AuthenticationMethod text is the key into the procedures. When no config
            // matches, certKeys stays "" and the validation flag and account stay null. The
            // protocol and format fields stay as the entry start tag reset them, unless the
            // entry's own elements set them.
            EapConfig config = authProcedures.get(authMethod);
			String certKeys = "";
			String isValidateCertificate = null;
			String account = null;
            if( config != null )
            {
                authMethod = config.getAuthenticationMethod();
                protocol = config.getProtocol();
                innerTunnelFormat = config.getInnerTunnelFormat(); 
                outerTunnelFormat = config.getOuterTunnelFormat();
                // The entry's trusted CAs and server names come from the config, replacing
                // anything gathered while inside the entry.
                trustedCAs = config.getConcatenatedTrustedCAs();
                serverNames = config.getConcatenatedServerNames();
				// The insert takes the flag as the string "true" or "false".
				isValidateCertificate = (config.getIsValidateServerCertificate()==true) ? "true" : "false";
                account = config.getAccount();
                // The CA key is loaded only when validation stayed on after the existence check
                // and a CA file was found in the directory.
                if( config.getIsValidateServerCertificate() )
                {
                	String caFileName = config.getCaFileName();
                	if (!StringUtils.isNullOrEmpty(caFileName))
                	{
                		boolean keyLoadFailed = false;
                		CertKey key = null;
                		try
                		{
                		    key = CertificateManager.getKey(new File(certificatePath+"/"+caFileName));
                        }
                        catch (IOException e)
                        {
                        	Logger2.i("OM.DirectoryParser", new Object[] { "IOException found: " + e.getMessage() });
                        	keyLoadFailed = true;
                        }

                        if (!keyLoadFailed)
                        {
                            // A null key with no exception throws instead. The throw leaves
                            // readXML, so the transaction ends without being marked successful.
                            if (key == null)
                            {
                                String buf = "certificate "+caFileName+" not found";
                                throw new IOException(buf);
                            }
                            certKeys = key.toCanonicalString();                            
                        }
                	}
                }                            
            }
            // Removes the leading comma that the list handlers add before the first item.
            supportedPrefixes = trimLeadingChars(supportedPrefixes,',');
            supportedSuffixes = trimLeadingChars(supportedSuffixes,',');
        	// Absent templates become null columns, not empty strings.
        	String innerFormat = ( innerTunnelFormat != null ) ? innerTunnelFormat.getValue() : null;
        	String outerFormat = null;
			String outerFormatCredType = null;

			if( outerTunnelFormat != null )
			{
				outerFormat = outerTunnelFormat.getValue();
				outerFormatCredType = outerTunnelFormat.getCredentialType().toString();
			}

			// transactionCount tags every row written by the same readXML call with the same
			// number.
			database.insert( transactionCount, ssid, prefix, suffix,
				authMethod, security, keyValue, directoryId, protocol,
				innerFormat, outerFormat, outerFormatCredType,
				certKeys, isValidateCertificate,
				useGatewayUrl, localContentUrl, inprValue,
				supportedPrefixes, supportedSuffixes, rateSelector,iseelEnabled,ssidMatchEnabled,wildCardPatterns,broadcast,serverNames,trustedCAs,account );
            // Counted only after the insert returns, and reported by readXML once parsing
            // succeeds.
            ++recordCount;
        }
    }

    /**
     * The helper must support beginTransaction, setTransactionSuccessful, endTransaction and
     * insert.
     */
    public DirectoryParser(WifiNetworkHelper db)
    {
        database = db;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        switch( parser.getEventType() )
        {
        case XmlPullParser.START_TAG:
            // Matched by element name alone. Every per-entry field goes back to its default here,
            // including rateSelector "*", broadcast "true" and an empty prefix and suffix list.
            // Values cannot leak from one entry to the next.
            if( parser.getName().equals( tagWifiEntryPoint ) )
            {	
                prefix = null;
                suffix = null;
                keyValue = null;
                security = null;
                authMethod = null;
                protocol = null;
                innerTunnelFormat = null;
                outerTunnelFormat = null;
                trustedCAs = null;
                serverNames = null;
                caFileName = null;
                validateCertificateAttr = null;
                useGatewayUrl = null;
                localContentUrl = null;
                inprValue = null;
                supportedPrefixes = "";
                supportedSuffixes = "";
                rateSelector = "*";
                iseelEnabled = null;
                ssidMatchEnabled = false;
                wildCardPatterns = null;
                broadcast = "true";
                accountName = null;
                if (parser.getAttributeCount() >= 0)
                	ssid = parser.getAttributeValue( null, "ssid" );
            }
            else if( isCurrentPath(authProcedurePath) )
            {
                // The Name attribute becomes the map key used when the procedure ends.
                authProcedureName = parser.getAttributeValue( null, tagName );
            }
            else if( isCurrentPath(serverCertificatePath) )
            {
                // Held until the enclosing AuthProcedure end, where it decides the validation
                // flag.
                validateCertificateAttr = parser.getAttributeValue( null, tagValidateCertificate );
            }
            else if( isCurrentPath(ssidMatchPath) )
            {
                // The element's presence alone enables SSID matching, even when it holds no
                // patterns.
                ssidMatchEnabled = true;
                wildCardPatterns = new ArrayList<String>();
            }
            break;
        case XmlPullParser.END_TAG:
            handleEndTag( parser );
            break;
        }
        return true;
    }

    /**
     * Parses one directory inside a single database transaction. An IOException is logged and
     * rethrown; any other exception is logged and rethrown as an IOException. In both cases endTransaction runs
     * without setTransactionSuccessful.
     */
    @Override
    public void readXML( InputStream in ) throws IOException
    {
        // Incremented before parsing, so the first call uses 1 and a failed call still uses up a
        // number.
        ++transactionCount;
        recordCount = 0;
        try
        {
            database.beginTransaction();
            super.readXML( in );
            database.setTransactionSuccessful();
        }
        catch( IOException e )
        {
        	Logger2.e("OM.DirectoryParser", e.getMessage());
            throw e;
        }
        catch( Exception e )
        {
        	Logger2.e("OM.DirectoryParser", e.getMessage());
            // initCause keeps the original exception attached to the IOException that callers
            // receive.
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally
        {
            database.endTransaction();
        }
        // Reached only when parsing and the commit mark succeeded, because both catch blocks
        // rethrow.
        Logger2.i("OM.DirectoryParser", new Object[] { String.format( "loaded %d records", recordCount ) } );
    }
    
    /**
     * Directory used to resolve CA files at CA end tags and to load keys at entry end tags.
     */
    public void setCertificatePath(String path)
    {
        certificatePath = path;
    }
    
    /**
     * Stored in the directory column of every row inserted afterwards.
     */
    public void setDirectoryID(String id)
    {
        directoryId = id;
    }
}
