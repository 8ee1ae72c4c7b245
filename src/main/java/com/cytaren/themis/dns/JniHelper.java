/*
 * Wraps the native Themis library: it builds key-exchange and access-point query messages,
 * processes their responses, and defines the plain data holders passed across JNI. A static block
 * loads the library once and records success in themisLoaded. Each public Jni method checks that
 * flag before calling its private native counterpart; otherwise it logs and either returns 3 or
 * does nothing. The first constructor call configures native logging once, guarded by logConfigSet
 * and a class lock. The native calls fill caller-supplied PreparedQuery and
 * ThemisResponseMsgAction objects through the parameters marked as out parameters.
 */
package com.cytaren.themis.dns;

import android.content.Context;
import android.os.Environment;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.device.Logger2;
import com.sollevel.themis.EcCryptoHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class JniHelper implements NonObfuscateable 
{
    private static boolean themisLoaded = false;
    private static boolean logConfigSet = false;
    
    private String defaultDir = "//sdcard//OM";
    
    /**
     * The Jni create methods return the literal 3 when the library is missing, which equals
     * THEMIS_API_RET_UNKNOWN.
     */
    public static final int THEMIS_API_RET_SUCCESS               = 0;
    public static final int THEMIS_API_RET_ERROR_INVALID_INPUT   = 1;
    public static final int THEMIS_API_RET_TOO_LARGE_INPUT       = 2;
    public static final int THEMIS_API_RET_UNKNOWN               = 3;
    
    static
    {
        try
        {
            System.loadLibrary("Themis");
            themisLoaded = true;
            
            Logger2.i("OM.JniHelper", new Object[]{"Themis library loaded successfully"} );

        }
        catch(UnsatisfiedLinkError e)
        {
        	// The link error is caught so the class still initializes; every later call then takes
        	// its not-loaded branch.
        	Logger2.e("OM.JniHelper", "Unable to load Themis library. - Themis will not be supported");
            themisLoaded = false;
        }
    }
    
    /**
     * Computed once at class initialization and always ends in a slash, so OM_DIR is this path
     * followed by "OM/".
     */
    public static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static final String OM_DIR = SDCARD_DIR + "OM/";
    
    /**
     * Codes are not contiguous (-3 to 1, then 10 and 11). getOrdinal returns this numeric code,
     * not Enum.ordinal(): THEMIS_BAD_PACKET gives 10, while its ordinal() is 5.
     */
    public enum ThemisResponseCode
    {
        THEMIS_INVALID_RESPONSE_MSG (-3), //invalid ThemisResponseMsgAction::mResponseAction
        THEMIS_UNKNOWN(-2),//unknown error
        THEMIS_FAILURE(-1),  //themis failure
        THEMIS_SUCCESS(0),/* themis success*/     
        THEMIS_MISC_FAILURE(1),  //themis failure 
        THEMIS_BAD_PACKET(10),/* themis failure because of bad packet*/
        THEMIS_BAD_CRYPTO(11)/* themis failure because of themis crypto failure*/ ;

          private int code;

          private ThemisResponseCode(int code) { this.code = code; }

          public int getOrdinal() { return code; }    
    }
    
    /**
     * Out holder: the native create methods put the built message text into query.
     */
    public static class PreparedQuery implements NonObfuscateable
    {
        public String query;
        
    }
    
    
    public static class CellularNetwork implements NonObfuscateable
    {
        public final int mobileCountryCode;
        public final String mobileNetworkCode;
        public final int locationAreaCode;
        public final int cellularId;
        public final int baseStationId;
        public final int systemId;
        public final int networkId;


        /**
         * Argument order is nid before sid, the reverse of the order toString prints them in. An
         * mnc of 0 becomes an empty string; any other value is zero-padded to at least two digits,
         * e.g. 5 becomes "05" and 410 stays "410".
         */
        public CellularNetwork(int mcc, int mnc, int lac, int cellularId, 
        		int baseStationId, int nid,
				int sid
				)
        {
            this.mobileCountryCode = mcc;
            if(mnc==0)
                mobileNetworkCode = "";
            else
                mobileNetworkCode = String.format("%02d", mnc);//mnc 2 digit string
            
              locationAreaCode = lac;
              this.cellularId = cellularId;
              this.baseStationId = baseStationId;
              this.networkId = nid;
              this.systemId  =sid;
        }
        
        public String toString()
        {
        	String mccStr = "mcc="+mobileCountryCode, mncStr=":mnc="+mobileNetworkCode,
        		     lacStr=":lac="+locationAreaCode, cidStr=":cid="+cellularId,
        		     sidStr=":sid="+systemId, nidStr=":nid="+networkId, bidStr=":bid="+baseStationId;
        	// Example: new CellularNetwork(310, 5, 1, 2, 3, 6, 7) prints
        	// {mcc=310:mnc=05:lac=1:cid=2:sid=7:nid=6:bid=3}.
        	String returnStr = "{" + mccStr+mncStr+lacStr+cidStr+sidStr+nidStr+bidStr+"}";
        	
        	return returnStr;
        }
        
    }
    
    public static class BSSID implements NonObfuscateable
    {
        public String value;

        public BSSID(String bssidIn)
        {
             value = stripBssid(bssidIn);
        }
        /**
         * Removes every colon and keeps letter case, e.g. "aa:BB:cc" becomes "aaBBcc"; null gives
         * an empty string.
         */
        public String stripBssid(String bssid)
        {

            if (bssid == null)
                return "";

            String strippedBssid = "";

            for(int i = 0; i < bssid.length(); i++)
            {
                if(bssid.charAt(i) != ':')
                	strippedBssid += bssid.charAt(i);
            }

            return strippedBssid;

        }
        
    }
    
    /**
     * Access point description sent to the native query builder, with bssidCount expected to match
     * bssidList.
     */
    public static class AccessPoint implements NonObfuscateable
    {
           public boolean isOpen;
           public int bssidCount;//number of entries in bssidList
           public String SSID;
           public String SSIDHex;
           public ArrayList<BSSID> bssidList;
        
        /**
         * The count is set only here; assigning bssidList directly leaves bssidCount stale, and a
         * null list throws.
         */
        public void setBssidList(ArrayList<BSSID> bssidListIn)
        {
            bssidList = bssidListIn;
            bssidCount = bssidList.size();
        }
        
        public void setSSID(String ssidIn)
        {
            // A null ssidIn is stored, then getBytes throws NullPointerException, leaving SSIDHex
            // unchanged.
            SSID = ssidIn;
            // Hex form of the SSID's UTF-8 bytes
        	SSIDHex = EcCryptoHelper.toHex(SSID.getBytes(Charset.forName("UTF-8")));
        }
        
        public String toString()
        {
            StringBuilder apStr = new StringBuilder();
            apStr.append('{').append(" SSID = "+this.SSID);
            // An open access point prints 1, any other prints 0.
            apStr.append(", se = "+(this.isOpen==true?1:0));
            apStr.append(", BSSIDs = "+this.SSID);
            apStr.append('[');
        	// Each BSSID is followed by a comma, including the last; a null bssidList throws here.
        	for(BSSID bssid:this.bssidList)
        	{
        		apStr.append(bssid.value);
        		apStr.append(',');
        	}
        	
        	apStr.append(']').append('}');
        	return apStr.toString();
        }
    }
      /**
       * Out holder for a processed response: the native side sets the numeric action code and its
       * data string.
       */
      public static class ThemisResponseMsgAction implements NonObfuscateable
      {
          public int mResponseAction;
          public String mResponseData;
          
          public ThemisResponseCode getAction()
          {
        	  // Linear search by numeric code; a value matching no constant, e.g. 5, maps to
        	  // THEMIS_UNKNOWN, the same result as -2.
        	  for(ThemisResponseCode curResCode:ThemisResponseCode.values())
        	  {
        		  if(mResponseAction == curResCode.getOrdinal())
        		  {
        			  return curResCode;
        		  }
        	  }
        	  
        	  return ThemisResponseCode.THEMIS_UNKNOWN;
        	  
          }
          
          public String toString()
          {
        	  return String.format("Action = %s, JsonData = %s",
        			  this.getAction().toString(),
        			  this.mResponseData
        			  );
          }
        
      }
      
      public static class LocationInfo implements NonObfuscateable
      {
        public double Latitude;
        public double Longitude;
      }
    
    /**
     * common info in all msgs
     */
    public static class ThemisMessageHeader implements NonObfuscateable
    {
        public String UUID;
        public String encryptionKey;
        public String iv;// initialization vector (iv) for encryption
        
        /**
         * Fields start as empty strings rather than null.
         */
        public ThemisMessageHeader()
        {
        	this.UUID = "";
            this.encryptionKey = "";
            this.iv = "";
        }
    }
    
    /**
     * The native methods are private and are reached only through the public wrappers after the
     * themisLoaded check.
     */
    private native int CreateThemisMsgKeyExchange(ThemisMessageHeader  thmxHeader,
    												   String  eccKeyXData,
                                                       String  keyExchangeType,
                                                       String  eccServerVersion,
                                                       String  eccTaskIdString,
                                                       /*out param*/ PreparedQuery  geoHashData);
    private native int CreateThemisMsgAPQuery(ThemisMessageHeader  thmxHeader,
                                              int  wpaMode,
                                              String  catGroup,
                                              int  apCount,/* number of ap in apList*/
											  AccessPoint[]  apList,
											  int  cellularCount,/* number of cellular in cellularList*/
											  CellularNetwork[]  cellularList,
											  LocationInfo locationInfo, String ecckeyVersion,
											  /*out param*/
											  PreparedQuery  apQueryData);

    private native void ProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader thmxHeader,
                                                            String jsonResponseData,
                                                            /*out param*/
                                                            ThemisResponseMsgAction responseMsgAction);

    private native void ProcessThemisMsgAPQueryResponse(ThemisMessageHeader  thmxHeader,
                                                        int  pageNumber,
                                                        int   httpResponseCode,
                                                        String  jsonResponseData,
                                                        /*out param*/
                                                        ThemisResponseMsgAction  responseMsgAction);


    private native int SetThemisLogConfig(String defaultDir, int logLevel);

    /**
     * logConfigSet becomes true even when setLogConfgParams fails or the library is missing, so
     * logging setup is attempted only once per class load, and its return value is ignored.
     */
    public JniHelper(Context context)
    {
    	if(!logConfigSet){
	    	synchronized(JniHelper.class)
	    	{
		    	if(!logConfigSet){
		    		setLogConfgParams(context);
		    		logConfigSet = true;
		    		
		    		Logger2.i("OM.JniHelper", new Object[]{"setLogConfig called IsLogConfigSet = " + logConfigSet} );
		    	}
		    	else
		    		Logger2.v("OM.JniHelper", "setLogConfig is already called");
	    	}
    	}
    }
    
    private int setLogConfgParams(Context context)
    {
    	if(themisLoaded)
    	{
    		// Log directory is the app-private "LOG" directory, opened with mode 0 (MODE_PRIVATE),
    		// plus a trailing slash; the level comes from Logger2.
    		return SetThemisLogConfig(context.getDir("LOG", 0).getAbsolutePath()+"/", Logger2.getLogLevel());
    	}
    	else
    	{
    		Logger2.e("OM.JniHelper", "ThemisLib library not loaded.setLogConfig Failed.");
    		return THEMIS_API_RET_UNKNOWN;
    	}
    }

    /**
     * apCount and cellularCount are passed on unchanged with their arrays; nothing here checks
     * them against the array lengths. Returns the native code, or 3 without the library.
     */
    public int JniCreateThemisMsgAPQuery(ThemisMessageHeader  thmxHeader,
											  int  wpaMode,
                                              String  catGroup,
                                              int  apCount,/* number of ap in apList*/
											  AccessPoint[]  apList,
											  int  cellularCount,/* number of cellular in cellularList*/
											  CellularNetwork[]  cellularList,
											  LocationInfo locationInfo,String ecckeyVersion,
											  /*out param*/
											  PreparedQuery  apQueryData)
    {
        int apListRetCode = -1;
        
        if(themisLoaded)
        {
            apListRetCode = CreateThemisMsgAPQuery(thmxHeader, wpaMode, 
            										catGroup, apCount, apList,
            										cellularCount, cellularList,
            										locationInfo,ecckeyVersion,apQueryData);
        }
        else
        {
        	Logger2.e("OM.JniHelper", "ThemisLib library not loaded.CreateThemisMsgAPQuery Failed.");
            return 3;
        }

        return apListRetCode;
    }
    
    /**
     * Returns the native code, which fills geoHashData, or 3 without the library; the initial 0 is
     * always replaced on the loaded path.
     */
    public int JniCreateThemisMsgKeyExchange(ThemisMessageHeader  thmxHeader,
    													String  eccKeyXData,
                                                        String  keyExchangeType,
                                                        String  eccServerVersion,
                                                        String  eccTaskIdString,
                                                        /*out param*/ 
                                                        PreparedQuery  geoHashData)
    {
        int retCode = 0;
            
        if(themisLoaded)
        {
            retCode = CreateThemisMsgKeyExchange(thmxHeader, eccKeyXData, 
            										keyExchangeType, eccServerVersion,
            										eccTaskIdString,geoHashData);
        }
        else
        {
        	Logger2.e("OM.JniHelper", "ThemisLib library not loaded.CreateThemisMsgKeyExchange Failed.");
            return 3;
        }

        return retCode;
    }
    
    
                                                                      
    /**
     * Without the library, only an error is logged and responseMsgAction is not touched. A new one
     * keeps mResponseAction 0, which getAction maps to THEMIS_SUCCESS.
     */
    public void JniProcessThemisMsgAPQueryResponse(ThemisMessageHeader  thmxHeader,
    											   int  pageNumber, int  httpResponseCode,
                                                   String  jsonResponseData,
                                                   ThemisResponseMsgAction  responseMsgAction)
    {
        if(themisLoaded)
        {
            ProcessThemisMsgAPQueryResponse(  thmxHeader, pageNumber, httpResponseCode, 
            								  jsonResponseData,  responseMsgAction);
        }
        else
        	Logger2.e("OM.JniHelper", "ThemisLib library not loaded.ProcessThemisMsgAPQueryResponse Failed.");
    }



    /**
     * Same as the query-response wrapper: without the library responseMsgAction keeps its previous
     * values and only an error is logged.
     */
    public void JniProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader  thmxHeader,
                                                        String  jsonResponseData,
                                                        /*out param*/
                                                        ThemisResponseMsgAction responseMsgAction )
    {
          if(themisLoaded)
          {
              ProcessThemisMsgKeyExchangeResponse(  thmxHeader,  jsonResponseData, responseMsgAction);
          }
          else
          	Logger2.e("OM.JniHelper", "ThemisLib library not loaded.ProcessThemisMsgKeyExchangeResponse Failed.");
    }


}
