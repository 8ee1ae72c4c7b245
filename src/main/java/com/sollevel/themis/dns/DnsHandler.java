/*
 * Turns a scan state's pending Wi-Fi access points and cellular networks into encrypted AP query
 * requests and hands them to the shared query runner. processNewNetworks gathers the DNS suffix,
 * the profile ID and version, the stored key and the location. buildQueries then splits the access
 * points into batches, converts each batch through buildAccessPoints and buildCellularNetworks,
 * and has the native JniHelper encode it. When the native call reports a query as too long, the
 * batch is retried smaller or without cellular networks. Each prepared batch gets its own header
 * with the key, UUID and a fresh random IV.
 */
package com.sollevel.themis.dns;

import android.content.Context;
import android.location.Location;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.themis.EcCryptoHelper;
import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.ScanState;
import com.sollevel.themis.ThemisKey;
import com.sollevel.themis.ThemisKeyExchanger;
import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.CellularNetworkHolder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DnsHandler
{
	private static String LOG_TAG    = "OM.ThemisDns.Handler";
	
	/**
	 * Static, so every instance shares the context of the most recently constructed handler;
	 * getThemisKey reads the key through it.
	 */
	private static Context context;
	
	JniHelper jniHelper;
	
	private static int MAX_QUERY_LENGTH = 253;
	
	public final ApQueryResponseProcessor dnsSender;
	
	private final ApQueryRunner dnsQueryClient;
		
	Random random = new SecureRandom();
	
	/**
	 * Only the length of this array is used: it sets how many random IV bytes each query header
	 * receives.
	 */
	byte ivBytes [] = new byte[8];
	
	public DnsHandler(Context context, ApQueryResponseProcessor.ResponseProcessingListener listener)
	{
		DnsHandler.context = context;
		jniHelper = new JniHelper(context);
		dnsSender = new ApQueryResponseProcessor(context, listener);
		dnsQueryClient = ApQueryRunner.getInstance();
	}
	
	// Creates and initializes the ThemisMessageHeader for the query
	private JniHelper.ThemisMessageHeader createMessageHeader()
	{
		JniHelper.ThemisMessageHeader messageHeader = new JniHelper.ThemisMessageHeader();
		// Null when no key is stored, and the method then returns null. processNewNetworks checks
		// for the key before building queries, so buildQueries normally gets a populated header.
		ThemisKey themisKey = getThemisKey();
		
		if (themisKey != null)
		{
			messageHeader.UUID = themisKey.get_uuid();
			messageHeader.encryptionKey = themisKey.get_key();

			// A new IV is drawn for every header, so each batch has its own, and it is hex-encoded
			// before being stored in the header.
			byte[] queryIv = new byte[ivBytes.length];
			random.nextBytes(queryIv);
			messageHeader.iv = EcCryptoHelper.toHex(queryIv);

			return messageHeader;
		}
		return null;
	}
	
	/**
	 * Utility method that builds the AP queries from the pending access points and cellular networks
	 * 
	 * @param pendingAPRequests
	 * @param cellularNetworkHolders 
	 * @param appendDnsHostName
	 * @param profileIDAndVersion
	 * @param locationInfo
	 * @return list of QueryRequest objects
	 */
	private synchronized List<ApQueryRunner.QueryRequest> buildQueries(ArrayList<NetworkEntry> pendingAPRequests, ArrayList<CellularNetworkHolder> cellularNetworkHolders, String appendDnsHostName, String profileIDAndVersion, JniHelper.LocationInfo locationInfo)
	{
        List<ApQueryRunner.QueryRequest> queryRequestList = new ArrayList<ApQueryRunner.QueryRequest>();
        
        int totalAPs = pendingAPRequests.size();
        
        JniHelper.PreparedQuery preparedQuery = new JniHelper.PreparedQuery();
        
        Logger2.i(LOG_TAG, "Input list size = " , totalAPs );
        Logger2.i(LOG_TAG, "Cellular networks size = " , cellularNetworkHolders.size());
        
        // Working copy, so clearing the cellular networks below leaves the caller's list
        // untouched.
        ArrayList<CellularNetworkHolder> remainingCellularNetworkHolders =
        		new ArrayList<CellularNetworkHolder>();
        remainingCellularNetworkHolders.addAll(cellularNetworkHolders);
        
    	// requestAPs is the batch size: it starts at the whole list and is capped at 15 per batch.
    	// Once it shrinks after a too-long query, it stays shrunk for the remaining batches.
    	int requestAPs = totalAPs;
		int index = 0;
    	int batchCount = 1;
        
        /**
         * Loop through the access points in batches, create encrypted query of maximum length MAX_QUERY_LENGTH
         */
        while ( index < totalAPs)
        {
        	preparedQuery.query = "";
        	JniHelper.ThemisMessageHeader messageHeader = createMessageHeader();
        	if (requestAPs >= 15)
        	{
        		requestAPs = 15;
        	}
        	int nextIndex = index + requestAPs;
        
        	// The end index is clamped, so the last batch may be shorter. For example, 20 APs at a
        	// batch size of 10 give indexes 0 to 9 and then 10 to 19.
        	List<NetworkEntry> currentNetworkList = pendingAPRequests.subList(index, nextIndex < totalAPs ? nextIndex : totalAPs);
        	
        	JniHelper.AccessPoint[] accessPoints = buildAccessPoints(currentNetworkList);
        	
        	// The remaining list is non-empty only until the first successful batch, so cellular
        	// networks go out with the first query only.
        	JniHelper.CellularNetwork[] cellularNetworks = buildCellularNetworks(remainingCellularNetworkHolders);
        	        	
        	int returnValue =
                               jniHelper.JniCreateThemisMsgAPQuery(messageHeader, 1,
                                    profileIDAndVersion, accessPoints.length, accessPoints,
                                    cellularNetworks.length, cellularNetworks, locationInfo,
                                    appendDnsHostName, preparedQuery);

			switch (returnValue)
			{
			// query prepared
			case 0:			
				Logger2.i(LOG_TAG, String.format("Prepared APQuery length = %d, query = %s", preparedQuery.query.length(), preparedQuery.query));
				// The batch and cellular lists are copied because the sublist is a view of the
				// pending list and the cellular list is cleared next.
				ApQueryRunner.QueryRequest apQueryRequest = new ApQueryRunner.QueryRequest(messageHeader, preparedQuery, accessPoints, new ArrayList<NetworkEntry>(currentNetworkList), cellularNetworks, new ArrayList<CellularNetworkHolder>(remainingCellularNetworkHolders));
 				queryRequestList.add(apQueryRequest);
				remainingCellularNetworkHolders.clear();
				// A fresh PreparedQuery is needed because the stored request keeps a reference to
				// the one just filled.
				preparedQuery = new JniHelper.PreparedQuery();
				index = nextIndex;
				break;
				
			// invalid input
			case 1:
				Logger2.e(LOG_TAG, "Invalid input.... ", returnValue);
				// Batches already prepared are still returned.
				return queryRequestList;
				
			// query too long: drop the cellular networks or split the access points into more batches
			case 2:
				
				// With a single AP per batch, the cellular networks are dropped first and the same
				// batch is retried without changing batchCount.
				if (requestAPs == 1 && cellularNetworks.length > 0)
				{
					remainingCellularNetworkHolders.clear();
					Logger2.v(LOG_TAG, String.format("Query length not within %d, removing cellular network", MAX_QUERY_LENGTH));
					break;
				}
				
				batchCount++;
				Logger2.v(LOG_TAG, String.format("Query length not within %d, dividing the ssidlist into %d", MAX_QUERY_LENGTH, batchCount));
				
				// With 20 APs, the first try uses 15; if that is too long, batchCount becomes 2
				// and each batch holds 10.
				requestAPs = totalAPs/batchCount;
				
				if (requestAPs == 0)
				{
					Logger2.e(LOG_TAG, "Cannot form query, ssid's length reached zero.... ", returnValue);
					// Batches already prepared are discarded, so processNewNetworks takes its
					// no-query path.
					return new ArrayList<ApQueryRunner.QueryRequest>();
				}	
				break;
			
			default:
				Logger2.e(LOG_TAG, "Unknown error occurred.... ", returnValue);
				return queryRequestList;
			}
        }
		return queryRequestList;
	}
	 
	/**
	 * Build network query for the passed in access points
	 * 
	 * @param currentNetworkList
	 * 
	 * @return access points for the query
	 */
	private JniHelper.AccessPoint[] buildAccessPoints(List<NetworkEntry> currentNetworkList)
	{
		JniHelper.AccessPoint[] accessPoints = new JniHelper.AccessPoint[currentNetworkList.size()];
		int index = 0;
		for (NetworkEntry item : currentNetworkList)
		{
			JniHelper.AccessPoint ap = new JniHelper.AccessPoint();
			ap.setSSID(item.name);
			ap.isOpen = item.active;
			int currentBssidCount = 0;
			
			// bssidCount serves only as the initial capacity of the list.
			ArrayList<JniHelper.BSSID> bssidList = new ArrayList<JniHelper.BSSID>(ap.bssidCount);
			
			for (String bssidItem : item.items)
			{						
				JniHelper.BSSID bssid = new JniHelper.BSSID(bssidItem);
				bssidList.add(bssid);
				
				currentBssidCount++;
				// Each access point carries at most 18 BSSIDs; any further entries in item.items
				// are left out.
				if (currentBssidCount >= 18)
					break;
			}
			
			ap.setBssidList(bssidList);			
			accessPoints[index++] = ap;
		}
		return accessPoints;
	}
	
/**
 * Build cellular network query for the passed in cellular networks
 * 
 * @param cellularNetworkHolders
 * 
 * @return cellular networks for the query
 */
	private JniHelper.CellularNetwork[] buildCellularNetworks(ArrayList<CellularNetworkHolder> cellularNetworkHolders)
	{
		int count = cellularNetworkHolders.size();
		JniHelper.CellularNetwork[] cellularNetworkArray = new JniHelper.CellularNetwork[count];

		for (int itemLocation = 0; itemLocation < count; itemLocation++)
		{
			CellularNetworkHolder holder = cellularNetworkHolders.get(itemLocation);
			CellularNetwork item = holder.getCellularNetwork();	
			JniHelper.CellularNetwork cellularNetwork = new JniHelper.CellularNetwork(item.getMobileCountryCode(),
					item.getMobileNetworkCode(), item.getLocationAreaCode(), item.getCellId(),
					item.getBaseStationId(), item.getNetworkId(), item.getSystemId());
			cellularNetworkArray[itemLocation] = cellularNetwork;
		}

		return cellularNetworkArray;
	}

	/**
	 * Get the ThemisKey object from the ClientSettings
	 * @return Current ThemisKey
	 */
	private ThemisKey getThemisKey()
	{
		return ClientSettings.getInstance(context).getThemisKey();
	}
	
	/**
	 * Returns true when the request was handed on: to the query runner, or, when no query could be
	 * built, to the completion callback, which takes the pending networks further. Returns false
	 * when nothing was sent (no suffix or profile, or no key yet).
	 */
	public boolean processNewNetworks(ScanState scanState, ApQueryResponseProcessor apResponseProcessor)
	{
		ConfigManager config = ConfigManager.getInstance(context);
		String dnsSuffix = config.getKronosDnsHostNameSuffix();
		String profileIDAndVersion = config.getProfileID() + ".V" + config.getProfileVersion();
		
		if(StringUtils.isNullOrEmpty(dnsSuffix) 
        		|| StringUtils.isNullOrEmpty(profileIDAndVersion))
        {
        	Logger2.e(LOG_TAG,  "Suffix or profileIdVersion is null or empty, cant process...");
        	return false;
        }
		
        ThemisKey themisKey = ClientSettings.getInstance(context).getThemisKey();

		// Without a key no query header can be built, so a key exchange is started and nothing is
		// sent.
		if (themisKey == null)
        {
    		Logger2.i(LOG_TAG,  "Themis key not present.... initiating key exchange.");
        	ThemisKeyExchanger.getInstance(context).initiateKeyExchange();
        	return false;
        }
		
		Location currentLocation = scanState.getLocation();
		
		JniHelper.LocationInfo locationInfo = null;
		
		// When the location is unknown, a null locationInfo is passed on to the native query
		// builder.
		if (currentLocation != null)
		{
			locationInfo = new JniHelper.LocationInfo();
			locationInfo.Latitude = currentLocation.getLatitude();
			locationInfo.Longitude = currentLocation.getLongitude();
		}
		else
		{
			Logger2.i(LOG_TAG, "Location not known...");
		}
		
		ArrayList<NetworkEntry> networkEntries = scanState.getPendingAPRequestList();
		ArrayList<CellularNetworkHolder> cellularNetworkHolderList = scanState.getPendingCNRequestList();
		List<ApQueryRunner.QueryRequest> apQueryRequestList = buildQueries(networkEntries, cellularNetworkHolderList, dnsSuffix, profileIDAndVersion, locationInfo);

		if (apQueryRequestList.size() > 0)
		{
			// The runner's own result is returned as this method's result.
			return dnsQueryClient.sendDnsQuery(apQueryRequestList, apResponseProcessor);
		}
		else
		{
			// With no query to send, the completion callback is still invoked with 0 so the
			// pending scan state moves on.
			apResponseProcessor.keyExchanger.onResponseProcessingCompleted(scanState, 0); 
			return true;
		}
	}
}
