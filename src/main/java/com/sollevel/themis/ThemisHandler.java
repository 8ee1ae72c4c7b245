package com.sollevel.themis;

import android.content.Context;
import android.location.Location;

import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ClientSettings;
import com.sollevel.credentials.DataSource;
import com.sollevel.device.EventHandlerThread;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.network.WifiScanResult;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.themis.cache.CacheManager;
import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.CellularNetworkReader;
import com.sollevel.themis.dns.ApQueryResponseProcessor;
import com.sollevel.themis.dns.DnsHandler;
import com.sollevel.themis.policy.CellularUsePreference;
import com.sollevel.themis.probe.ThemisProbeManager;

import java.util.ArrayList;
import java.util.List;

/*
 * Class that brings together all the discrete components needed to process a request.
 */
public class ThemisHandler extends EventHandlerThread
{
	private static String TAG = "OM.ThemisHandler";

	private static int MAX_COUNTER = 3;
	
	private static int MIN_MATCH_PERCENT = 60;
	private static ThemisPolicyControl policyControl;
	
	private RestHelper restHandler;
	private CacheManager responseCache;
	private DnsHandler dnsResolver = null;
	private DnsResultCallback dnsCallback;
	private ArrayList<NetworkEntry> pendingNetworks;
	private int requestCounter;
	private ClientSettings preferences;
	private Context context;
	private CellularNetworkReader cellularInfoProvider;
	
	private ThemisProbeManager themisProbe;
	
	private ConnectionProgressListener connectionProgressListener;
	private FindStatusListener findStatusListener;
	private ProvisionListener provisionListener;

	private PolicyLoadedListener policyLoadedListener;
	
	private CellularUsePreference kronosState = CellularUsePreference.use;
	
	/**
	 * Starts the event thread before the listeners are subscribed, so events posted by them can be
	 * queued.
	 */
	public ThemisHandler(Context context)
	{
		super(TAG);
		super.start();
		this.context = context;
		
		restHandler = new RestHelper(context, this);
		responseCache = new CacheManager(context, this);
		dnsCallback = new DnsResultCallback();
		dnsResolver = new DnsHandler(context, dnsCallback);
		preferences = ClientSettings.getInstance(context);
		connectionProgressListener = new ConnectionProgressListener();
		findStatusListener = new FindStatusListener();
		EventCenter.getInstance().subscribe(OMFindThemisStatusEvent.class, findStatusListener);
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressListener);
		provisionListener = new ProvisionListener();
		EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
		
		cellularInfoProvider = new CellularNetworkReader(context);
		
		policyLoadedListener = new PolicyLoadedListener();
		EventCenter.getInstance().subscribe(OMPolicyLoadedEvent.class, policyLoadedListener);
	}

	class NetworksEventBase extends Event {
		protected ArrayList<NetworkEntry> networkList;
		protected ArrayList<CellularNetworkHolder> cnsList;

		protected NetworksEventBase(String name) {
			super(name);
		}

		public ArrayList<CellularNetworkHolder> getCNsList() { return cnsList; }
		
		public ArrayList<NetworkEntry> getNetworkList() { return networkList; }
	}


	/**
	 * The class for the new found networks after a scan
	 */
	class NewNetworksFoundEvent extends NetworksEventBase {
		public NewNetworksFoundEvent(ArrayList<NetworkEntry> networks,
			ArrayList<CellularNetworkHolder> cellularNetworks) {
			super("NewNetworksFoundEvent");
			networkList = networks;
			cnsList = cellularNetworks;
		}
	}

	/**
	 * DnsRequestFailedEvent is posted when DNS response processing completes with requests
	 * still pending
	 */
	class DnsRequestFailedEvent extends Event
	{
		private final ScanState pendingResponse;
		
		public DnsRequestFailedEvent(ScanState scanState)
		{
			super("OnDnsRequestFailedEvent");
			pendingResponse = scanState;
		}
		
		ScanState getResponse()
		{
			return pendingResponse;
		}
	}
	
	class NetworksEvent extends Event
	{
		protected ArrayList<WifiScanResult> networkList;
		
		public NetworksEvent(ArrayList<WifiScanResult> networks)
		{
			super("OMNetworksEvent");
			networkList = networks;
		}

		public ArrayList<WifiScanResult> getNetworkList() { return networkList; }
	}
	
	public void uninitialize()
	{
		EventCenter.getInstance().unsubscribe(findStatusListener);
		EventCenter.getInstance().unsubscribe(connectionProgressListener);
		EventCenter.getInstance().unsubscribe(provisionListener);
		if (themisProbe != null)
			themisProbe.uninitialize();
		
		restHandler.uninitialize();
		responseCache.uninitialize(context);
		super.shutdown();
	}

	@Override
	protected void onEvent(Event event)
	{		
		try
		{
			// Any exception while handling is logged and swallowed so the event thread keeps
			// running.
			if(event == null)
				return;
			
			Class eventClass = event.getClass();
			if(eventClass.equals(NewNetworksFoundEvent.class)) 
				onNewNetworksFound((NewNetworksFoundEvent) event);
			
			if (eventClass.equals(NetworksEvent.class)) 
				onNetworksEvent((NetworksEvent)event);
			
			if(eventClass.equals(DnsRequestFailedEvent.class))
				handleDnsRequestFailed((DnsRequestFailedEvent) event);
			
		} catch (Exception e) {
			Logger2.error(TAG, "Network AssessHandler raised exception while processing event:", e.getMessage());
		}
	}
	
	private void onNewNetworksFound(NewNetworksFoundEvent nfEvent)
	{
		if(nfEvent != null) {
			// got list of new networks found from the network provider, perform
			// assessment on those networks
			ArrayList<NetworkEntry> networkList = nfEvent.getNetworkList();
			
			if (isEmptyNetworkList(networkList)) {
				Logger2.info(TAG, new Object[] { "no networks to process"});
				return;
			}
			
			ScanState scanState = new ScanState();
			scanState.setPendingAPRequestList(networkList);
			scanState.setLocation(getLastLocation());
			scanState.setPendingCNRequestList(nfEvent.getCNsList());

			dispatchRequest(scanState);
		}
	}

	/**
	 * Processes the scan results carried by a networks event.
	 *
	 * @param nwsEvent - network scan event holding the scan results.
	 */
	private void onNetworksEvent(NetworksEvent nwsEvent)
	{
		if(nwsEvent != null) {
			ArrayList<WifiScanResult> networkList = nwsEvent.getNetworkList();
			if (networkList != null && networkList.size() > 0) {
				processNetworks(networkList);
			}else {
				Logger2.info(TAG, new Object[] {"no networks to process"});
			}
		}
	}

	/**
	 * Order of transports: REST when on Wi-Fi. Otherwise DNS when associated or on mobile
	 * broadband. If DNS is not used and mobile broadband is roaming, an empty -1 response is
	 * broadcast instead of using REST.
	 */
	private void dispatchRequest(ScanState scanState)
	{
		if(scanState == null)
			return;
	
		ConnectionManager connManager = ConnectionManager.getInstance(context);
		
		if (connManager.isWifiConnected()) {
			queryRest(scanState);
			return;
		}

		// without association or MB connection the request is dropped
		if ((!connManager.isAssociated() && !connManager.isMdsConnected()) || 
			processViaDns(dnsResolver, scanState, dnsResolver.dnsSender))
		{
			return;	
		}
		
		// DNS was not used for processing this request
		// if MB is on roaming and dns request did not happen dispatch request to the client
		if (connManager.isMdsRoaming()) {
			OMThemisFindAPResponseEvent apResponseEvent = new OMThemisFindAPResponseEvent(scanState.getPendingAPRequestList(), null, -1, scanState.getDnsQueryTime(), 0, 0, 0); 
			EventCenter.getInstance().broadcast(apResponseEvent);
			return;
		}
		
		queryRest(scanState);	
	}
	
	public void performCacheMaintenance()
	{
		responseCache.doCacheMaintenance();
	}
	
	public void deleteAllCachedData()
	{
		responseCache.deleteAll();
	}
	
	/**
	 * Check whether no network in given scan results has ranking status -1 or 100.
	 *
	 * @param results the scan result
	 * @return true if no network has ranking status -1 or 100
	 */
	private boolean allNetworksRanked(final WifiScanResult results)
	{
		for (WifiNetwork network: results.getWifiNetworks()) {
			int rankingStatus = network.getThemisRankingStatus();
			if (rankingStatus == -1 ||
				rankingStatus == 100) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Returns true only when the DNS handler accepted the request. The last-call time is stored
	 * before sending, so a rejected send still counts against the rate limit.
	 */
	private boolean processViaDns(DnsHandler dnsHandler, ScanState scanState, ApQueryResponseProcessor responseProcessor)
	{
		//check if this request should be sent through DNS, can check if too many request is being sent
		
		long currTime = System.currentTimeMillis();
		long lastApQueryTime = preferences.getThemisLastCallTime("ThemisDnsAPQueryLastCallTime");
		int dncs = preferences.getThemisDncs("ThemisDnsAPQueryDncs");

		if( responseProcessor != null && 
			ThemisUtil.canInitiateAPICall(currTime, lastApQueryTime, dncs) && !isDnsBlocked()) 
		{
			Logger2.debug(TAG, "processNewNetworks via dns called for networks= ", scanState.getPendingAPRequestListString());
			// update this API call last call time
			preferences.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", currTime);

			return dnsHandler.processNewNetworks(scanState, responseProcessor);
		}
		return false;
	}
	
	private boolean isDuplicateRequest(NetworkEntry checkNetwork)
	{
		if (pendingNetworks.isEmpty())
			return false;
			
		for ( NetworkEntry pendingNetwork : pendingNetworks ) {
			if (checkNetwork.name.equals(pendingNetwork.name) &&
					meetsMatchThreshold(pendingNetwork.items, checkNetwork.items))
				return true;
		}
		
		return false;
	}
	
	private boolean isEmptyNetworkList(ArrayList<NetworkEntry> networkList)
	{
		return networkList == null || networkList.size() <= 0;		
	}
	
	/**
	 * Percentage of bssid_list2 entries that also appear in bssid_list1, rounded down by integer
	 * division. Example: 3 of 5 match gives 300/5 = 60, which meets the 60 threshold, while 2 of 4
	 * gives 50 and fails. An empty bssid_list2 divides by zero, so callers pass lists whose items
	 * are non-empty.
	 */
	private boolean meetsMatchThreshold(ArrayList<String> bssid_list1, ArrayList<String> bssid_list2)
	{
		int overlap = 0;
		int size = bssid_list2.size();
		for (String bssid2 : bssid_list2) {
			for (String bssid1 : bssid_list1) {
				if (bssid2.equals(bssid1)) {
					overlap++;
					break;
				}
			}
		}	
		return ((overlap * 100) / size) >= MIN_MATCH_PERCENT; 	
	}

	/**
	 * Rate limited by the stored last call time and dncs value. When limited or blocked by policy,
	 * the caller still gets a response event, with status -1, so it is never left waiting.
	 */
	private void queryRest(ScanState scanState)
	{
		long currTime = System.currentTimeMillis();
		long lastApQueryTime = preferences.getThemisLastCallTime("ThemisRestAPQueryLastCallTime");
		int dncs = preferences.getThemisDncs("ThemisRestAPQueryDncs");
		
		boolean canInitiateRestCall = ThemisUtil.canInitiateAPICall(currTime, lastApQueryTime, dncs);
		
		if ( !canInitiateRestCall || isRestBlocked() ) {
			OMThemisFindAPResponseEvent apResponseEvent = 
					new OMThemisFindAPResponseEvent(scanState.getPendingAPRequestList(), null, -1, scanState.getDnsQueryTime(), 0, 0, 0); 
			EventCenter.getInstance().broadcast(apResponseEvent);		
			return;
		}

		// update Themis Rest API call last call time
		preferences.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", System.currentTimeMillis());

		restHandler.processNewNetworks(scanState);
		return;	
	}
	
	/**
	 * Marks each network with ranking status 1 before posting, so a repeat scan does not queue it
	 * again.
	 */
	private void notifyNewNetworks(ArrayList<NetworkEntry> networkList)
	{
		for (NetworkEntry network : networkList)
			NetworkService.getInstance(context).setThemisRankingStatus(network.name, 1);
		
		ArrayList<CellularNetworkHolder> cnsEntries = buildCellularNetworkList();
		
		Logger2.info(TAG, new Object[] {"New networks for processing " + NetworkEntry.getLogString(networkList)});
		postNewNetworksFound(networkList, cnsEntries);
	}
	
	private boolean canProcessRequests()
	{
		//activate_state needs to be 2 to be able to process requests
		int activated = preferences.getAppActivatedState();
		if (activated == 2){
			ConnectionManager man = ConnectionManager.getInstance(context);
			// If no wifi association return true if online
			return  (man.isAssociated() || man.isOnline());
		}else{
			Logger2.info(TAG, new Object[] { "App is not activated, cant process, current state is = " + ClientSettings.getAppActivatedStateString(preferences.getAppActivatedState())});
			return false;
		}
	}
	
	private Location getLastLocation()
	{
		LocationHelper locHelper = LocationHelper.getInstance(context);
		return locHelper.getLastLocation();
	}
	
	/* 
	 * This method called by caller to start processing the requests. 
	 * */
	public void postProcessNetworks(ArrayList<WifiScanResult> networkList) 
	{
		try
		{
			postEvent(new NetworksEvent(networkList));
		} catch(Exception e) {
			if (e != null)
				Logger2.error(TAG, "Exception:", e.getMessage());
		}
	}
	
	/**
	 * This method called by caller to start processing the requests. 
	 */
	public void postNewNetworksFound(ArrayList<NetworkEntry> networkList, ArrayList<CellularNetworkHolder> cnsList) 
	{
		try
		{
			NewNetworksFoundEvent networkEv = new NewNetworksFoundEvent(networkList, cnsList);
			postEvent(networkEv);
		} catch(Exception e) {
			if (e != null)
				Logger2.error(TAG, "Exception:", e.getMessage());
		}
	}
	
	/**
	 * Fully ranked scan results are skipped. Cached ranks are collected and broadcast together
	 * with status 200. Everything else becomes a NetworkEntry keyed by SSID, holding the stripped
	 * BSSIDs, and is active if any AP is open.
	 */
	private void processNetworks(ArrayList<WifiScanResult> networksToProcess)
	{
		try
		{
			boolean canProcessRequests;
			ArrayList<NetworkEntry> pendingNetworkList = new ArrayList<NetworkEntry>();
			ArrayList<ThemisApResponse>cachedAPNetworksList = new ArrayList<ThemisApResponse>();
			
			
			canProcessRequests = canProcessRequests();
			
			if ( networksToProcess != null && networksToProcess.size() > 0 )
			{
				for ( WifiScanResult scanResult : networksToProcess ) {
					if (allNetworksRanked(scanResult)) {
						continue;
					}
					
					ThemisApResponse cachedAP = null;
					
					// Allow reading cached rank whenever cache is not blocked by policy 
					if ( !isCacheBlocked() )
						cachedAP = responseCache.getResponse(scanResult, !canProcessRequests);
					
					if (cachedAP != null)
					{
						cachedAPNetworksList.add(cachedAP);
						continue;
					}
										
					List<WifiNetwork> rawAPList = scanResult.getWifiNetworks();
					if (rawAPList.size() > 0) {
						NetworkEntry entry = new NetworkEntry();
						//name = ssid, item - all bssid and active = ! security
						entry.active = false;
						for ( WifiNetwork entry2 : rawAPList) {
							if (entry2 != null) {					
								entry.name = entry2.ssid;
								if (!StringUtils.isNullOrEmpty(entry2.bssidStripped))
									entry.items.add(entry2.bssidStripped);
								if (!entry.active)
									entry.active = entry2.hasSecurity() ? false : true;
							}
						}
						// Entries with no usable BSSID are not queried.
						if ( entry.items.size() > 0 ) 
							pendingNetworkList.add(entry);
					}
						
				}
			}

			// While requests cannot be processed, results are held back. A fresh
			// canProcessRequests() check decides the outcome: if it is still false, an empty
			// response goes out at once. Otherwise the first pending list is remembered, and on
			// the third such call only the entries that match it are sent.
			if ( pendingNetworkList.size() > 0 )
			{	
				if (canProcessRequests) {
					requestCounter = 0;
					notifyNewNetworks(pendingNetworkList);					
				}else { 
					//cant process request right now
					if (!canProcessRequests()){
						requestCounter = 0;
						OMThemisFindAPResponseEvent apResponseEvent = 
							new OMThemisFindAPResponseEvent(pendingNetworkList, null, 0, 0, 0, 0, 0);
						EventCenter.getInstance().broadcast(apResponseEvent);
					} else {
						//repeated requests are collected and the ones matching the first
                      	//pending request are processed once the counter reaches maximum
                      	requestCounter++;
                      	if (requestCounter == 1) //first request 
                       		pendingNetworks = pendingNetworkList;
                       		
                      	// The networks seen on the first and third attempt must share an SSID and
                      	// have at least 60 percent BSSID overlap to be treated as the same
                      	// networks. Only those are forwarded. The counter is then reset whether or
                      	// not any matched.
                      	if (requestCounter == MAX_COUNTER) {
                        	Logger2.debug(TAG, "Counter for RequestNotProcessed reached maximum");
                       		ArrayList<NetworkEntry> movingNetworks = new ArrayList<NetworkEntry>();
                       	
                       		for (NetworkEntry newNw : pendingNetworkList) {
                       			if (isDuplicateRequest(newNw))
                                	movingNetworks.add(newNw);
                       		}
                       	
                    		if (movingNetworks.size()>0) {
                            	Logger2.info(TAG, new Object[] {"Request to Process moving networks"});
                            	notifyNewNetworks(movingNetworks);
                       		}
           					requestCounter = 0;
                       	}
                  	}
				}
			} else {
				Logger2.debug( TAG, "no networks found to assess using Themis Server" );
			}
			
			if (cachedAPNetworksList.size() > 0) {
				OMThemisFindAPResponseEvent apResponseEvent;
				apResponseEvent = new OMThemisFindAPResponseEvent(null, cachedAPNetworksList, 200, 0, 0, 0, 0);
				EventCenter.getInstance().broadcast(apResponseEvent);
			}
		} catch(Exception e) {
			if (e != null)
				Logger2.error(TAG, "Exception:", e.getMessage());
		}
	}
	
	/**
	 * Only cellular networks without a cached response are sent. When the cache is blocked by
	 * policy the list stays empty.
	 */
	private ArrayList<CellularNetworkHolder> buildCellularNetworkList()
	{
		ArrayList<CellularNetworkHolder> cnsEntries = new ArrayList<CellularNetworkHolder>();
		//get list of cellular networks to pass to the server
		ArrayList<CellularNetwork> rawCNList = cellularInfoProvider.getCellularNetworkInfo();
		if ( rawCNList != null )
		{
			for (CellularNetwork rawCN : rawCNList)
			{
				//CN info is not cached if cache blocked by policy
				//Check above is done by second call
				if ( !isCacheBlocked() && responseCache.getResponse(rawCN) == null ) 
					cnsEntries.add( new CellularNetworkHolder(rawCN));	
			}
		}
		
		return cnsEntries;
	}
	
	public void updateCache(WifiNetwork network, ThemisApResponse response)
	{
		// Responses read from the cache are not written back.
		if(response.getSource() != ThemisApResponse.SourceType.CACHE)
			responseCache.add(network, response);
	}
	
	private class DnsResultCallback implements ApQueryResponseProcessor.ResponseProcessingListener
	{
		/**
		 * Any request still pending after DNS goes back onto the handler thread for a REST retry.
		 * dncs is stored in either case.
		 */
		@Override
		public void onResponseProcessingCompleted(ScanState scanState, int dns_dncs)
		{
			if(scanState.isAnyPending())
			{
				postEvent(new DnsRequestFailedEvent(scanState));
			}
			else
			{
				setKronosState(scanState.getKronosState());
				OMThemisFindAPResponseEvent apResponseEvent = 
					new OMThemisFindAPResponseEvent(scanState.getSucceededAPRequestList(), scanState.getSucceededAPResponseList(),
							200, scanState.getDnsQueryTime(), 0, scanState.getQueryStartTime(),scanState.getQueryEndTime());
				EventCenter.getInstance().broadcast(apResponseEvent);
				
				if (scanState.hasSuccessfulCNResponses()) {
					OMThemisFindCNResponseEvent cnResponseEvent =
						new OMThemisFindCNResponseEvent(scanState.getSucceededCNRequestList(), scanState.getSucceededCNResponseList(), 200);
					EventCenter.getInstance().broadcast(cnResponseEvent);
				}
			}
			
			preferences.setThemisDncs("ThemisDnsAPQueryDncs", dns_dncs);			
		}
	}
	
	/*
	 * Handles a DNS request that left networks pending: forwards them to REST
	 * when mobile broadband is connected and not roaming
	 */
	void handleDnsRequestFailed(DnsRequestFailedEvent pendingEvent)
	{
		ConnectionManager connManager = ConnectionManager.getInstance(context);
		ScanState pendingRn = pendingEvent.getResponse();
		
		// Not forwarding to REST unless MB is connected and not roaming
		if ( !connManager.isMdsConnected() || connManager.isMdsRoaming() ){
			Logger2.info(TAG, new Object[] { String.format("Dns request failed, not forwarding to REST, MB connected = %s, MB Roaming = %s", 
					connManager.isMdsConnected(), connManager.isMdsRoaming()) });
			OMThemisFindAPResponseEvent apResponseEvent = 
				new OMThemisFindAPResponseEvent(pendingRn.getPendingAPRequestList(), null, -1, pendingRn.getDnsQueryTime(), 0, 0, 0); 
			EventCenter.getInstance().broadcast(apResponseEvent);				
			return;
		}

		queryRest(pendingRn);
	}
	
	public ThemisApResponse getCachedResponse(WifiScanResult rn, boolean ignoreExpiredData) 
	{
		//return cached data if cache not blocked by user policy
		return !isCacheBlocked() ? responseCache.getResponse(rn, ignoreExpiredData) : null;
	}
	
	public void updateThemisResponseFromCache(WifiNetwork network)
	{
		NetworkService ns = NetworkService.getInstance(context);
		WifiScanResult omNetwork = ns.getOMNetwork(network.ssid);
		
		if(omNetwork == null || isCacheBlocked())
			return;
		
		ThemisApResponse cachedRes = responseCache.getResponse(omNetwork, true);
		if(cachedRes != null) {
			Logger2.info(TAG, new Object[] {"Response for this network pair is updated", network.getSSID()});
			network.setThemisNetworksResponse(context, cachedRes);
		}
	}
	
	public CellularUsePreference getKronosState()
	{
		return kronosState;
	}
	
	/**
	 * The getter is not synchronized.
	 */
	public synchronized void setKronosState(CellularUsePreference state)
	{
		Logger2.info(TAG, new Object[] {"Kronos state = ", state});
		kronosState = state;
	}

	/**
	 * Hands in the client module's control of REST, DNS and cache use; null removes it, so that
	 * nothing is blocked.
	 */
	public static void setPolicyControl(ThemisPolicyControl control)
	{
		policyControl = control;
	}

	private boolean isRestBlocked()
	{
		return ( policyControl != null ) && policyControl.isRESTDisabled();
	}
	
	private boolean isDnsBlocked()
	{
		return (policyControl != null) && policyControl.isDNSDisabled();
	}
	
	private boolean isCacheBlocked()
	{
		return ( policyControl != null) && policyControl.cacheUsageDisabled();
	}

	private class ProvisionListener extends EventReceiver<OMProvisionEvent> {

		@Override
		public void onEvent(OMProvisionEvent event)
		{
			ProvisionState op = event.getOperationState();
			ProvisionResult result = event.getResult();
			boolean isStartUp = event.isStartUp();
			// Startup provisioning does not reset expiry; only a later successful profile update
			// does.
			if ( op == ProvisionState.PROVISION_COMPLETED && result == ProvisionResult.SUCCESS && !isStartUp ) {
				//Successfully updated profile
				//should reset expiry time of cached response
				Logger2.info(TAG, new Object[] {"Profile updated. Reset cached response expiry time"});
				responseCache.resetExpiryTime();
			}		
		}		
	}
	
	/*
	 * This listener adjusts the cached rank TTL of a Wi-Fi network from its connection progress:
	 * upgraded on 'LOGIN_SUCCESS' or 'CONNECTED', downgraded on certain login failures
	 */
	private class ConnectionProgressListener extends EventReceiver<OMConnectionProgressEvent> {
		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			if (event != null && event.getStatus() != null && event.getNetwork() != null) {
				ConnectionInfo connectionInfo = event.getNetwork();
				if (connectionInfo.getNetworkType() != DataSource.WIFI) {
					return;
				}
				WifiNetwork network = (WifiNetwork) connectionInfo;
				switch (event.getStatus()) {
					case LOGIN_SUCCESS:
						// Confirm login rank the TTL value base on user probe enabled
						// value.
						if (network.isUserProbeEnabled()) {
							Logger2.info(TAG, new Object[] {"Upgrading TTL for user-probed connection"});
							responseCache.upgradeSuccessfulTtl(network.getSSID());
						}

						break;
					case CONNECTED:
						// Confirm connected rank the TTL value base on user probe enabled
						// value.
						if (!network.isUserProbeEnabled()) {
							responseCache.upgradeSuccessfullyConnectedNetwork(network);
						}
						break;
					case LOGIN_FAILED:
						/*
						 * Only these login error codes downgrade the cached rank of the network
						 */
						
						int errorCode = event.getStatusCode();
						// Any other login failure code leaves the cached rank unchanged.
						if ((errorCode != 17103) &&  
								(errorCode != 17105) &&  
								(errorCode != 17501) &&  
								(errorCode != 18100))
							return;
						
						responseCache.downgradeFailedNetwork(network.getSSID());
						break;
					default:
				}
			}

		}
	}
	
	/*
	 * This listener is used to receive the result events after a single API call has been made to
	 * retrieve the rank for a network
	 */
	private class FindStatusListener extends EventReceiver<OMFindThemisStatusEvent> {
		private void handleSucceededResult( final WifiNetwork network, final ScanState scanState )
		{
			if( scanState.hasSuccessfulResponses() ) {
				ArrayList<ThemisApResponse> responseList = scanState.getSucceededAPResponseList();
				//update the network rank
				network.setThemisRankingStatus(2); //ranked
				// Only the first response is applied, since the request held a single entry.
				ThemisApResponse response = responseList.get(0);
				network.setThemisNetworksResponse(context, response);
				updateCache( network, responseList.get(0) );
				//dispatch this event with the rank
				OMFindThemisStatusResultEvent rankResultEvent = new OMFindThemisStatusResultEvent(network, true);
				EventCenter.getInstance().broadcast(rankResultEvent);
				
				OMThemisFindAPResponseEvent apResponseEvent = 
					new OMThemisFindAPResponseEvent(scanState.getSucceededAPRequestList(), scanState.getSucceededAPResponseList(),
							200, scanState.getDnsQueryTime(), 0, scanState.getQueryStartTime(), scanState.getQueryEndTime());
				EventCenter.getInstance().broadcast(apResponseEvent);
				setKronosState(scanState.getKronosState());
			}
			else
			{
				//dispatch this event with no rank
				OMFindThemisStatusResultEvent rankResultEvent = new OMFindThemisStatusResultEvent(network, false);
				EventCenter.getInstance().broadcast(rankResultEvent);
			}
		}
		@Override
		public void onEvent(OMFindThemisStatusEvent findStatusEvent) {
			WifiNetwork network = findStatusEvent.getNetwork();
			NetworkService netService = NetworkService.getInstance(context);
			WifiScanResult omWSR = netService.getOMNetwork(network.ssid);
			//check if cache have the entry of it 
			if(omWSR != null && !isCacheBlocked()){
				ThemisApResponse cachedRes = responseCache.getResponse(omWSR, false);
				if ( cachedRes != null ){
					network.setThemisNetworksResponse(context, cachedRes);
					OMFindThemisStatusResultEvent rankResultEvent = new OMFindThemisStatusResultEvent(network, true);
					EventCenter.getInstance().broadcast(rankResultEvent);
					ArrayList<ThemisApResponse> successfulAps = new ArrayList<ThemisApResponse>();
					successfulAps.add(cachedRes);
					OMThemisFindAPResponseEvent apResponseEvent = 
							new OMThemisFindAPResponseEvent(null, successfulAps, 200, 0, 0, 0, 0);
					EventCenter.getInstance().broadcast(apResponseEvent);
					return;
				}	
			}
			
			if (!canProcessRequests()){
				OMFindThemisStatusResultEvent rankResultEvent = new OMFindThemisStatusResultEvent(network, false);
				EventCenter.getInstance().broadcast(rankResultEvent);
				return;
			}
			
			// perform the DNS Only call
			// Creat the network object
			NetworkEntry entry = new NetworkEntry();
			//name = ssid, item - all bssid and active = ! security
			entry.name = network.ssid;
			List<String> bssidList = netService.getAssociatedBSSIDs(network.ssid);
			for (String bssid : bssidList ) {
				String tmpBssid = network.stripBssid(bssid);
				if (!StringUtils.isNullOrEmpty(tmpBssid))
					entry.items.add(tmpBssid);
			}
			entry.active = network.hasSecurity() ? false : true;
			
			//bssid is not in the network with  valid ssid
			//unable to make the Themis API call
			if ( entry.items.size() == 0 ) {
				//dispatch this event with no rank
				OMFindThemisStatusResultEvent rankResultEvent = new OMFindThemisStatusResultEvent(network, false);
				EventCenter.getInstance().broadcast(rankResultEvent);
				return;
			}
			final ArrayList<NetworkEntry> testList = new ArrayList<NetworkEntry>();
			testList.add(entry);
		
			ScanState scanState = new ScanState();
			scanState.setPendingAPRequestList(testList);
			scanState.setLocation(getLastLocation());
			
			// A separate handler is used so its callback routes to this network rather than to the
			// shared scan callback.
			DnsHandler handler = new DnsHandler( context,
							new ApQueryResponseProcessor.ResponseProcessingListener() {
								@Override
								public void onResponseProcessingCompleted( ScanState scanResponse, int dncs ) {
									handleSucceededResult( network, scanResponse );
								}});
			
			if( processViaDns(handler, scanState, handler.dnsSender) == false ) {
				//dispatch this event with no rank
				OMFindThemisStatusResultEvent rankResultEvent = new OMFindThemisStatusResultEvent(network, false);
				EventCenter.getInstance().broadcast(rankResultEvent);
			}
			
		}
	}
	
	private class PolicyLoadedListener extends EventReceiver<OMPolicyLoadedEvent> {

		@Override
		public void onEvent(OMPolicyLoadedEvent event) {
			if( themisProbe == null ) {
				if ( !preferences.allowThemisProbe() ) {
					Logger2.error(TAG, "ThemisProbe not allowed by configuration");
					return;
				}
		
				if( ThemisUtil.isProbeDisabledInPolicy() ) {
					Logger2.error(TAG, "ThemisProbe is disabled through policy");
					return;
				}

				Logger2.info(TAG, "Loading ThemisProbe");
				themisProbe = new ThemisProbeManager(context, responseCache);
			} else if( ThemisUtil.isProbeDisabledInPolicy() ) {
				themisProbe.uninitialize();
				themisProbe = null;
			}
		}
	}
	
	/**
	 * Interface to be implemented by any client module which needs to control
	 * following Themis request processing behavior.
	 *
	 */
	public interface ThemisPolicyControl
	{
		/**
		 * This routine is called by Themis client to know whether Cache processing should be controlled.
		 */
		public boolean cacheUsageDisabled();
		
		/**
		 * This routine is called by Themis client to know whether REST API should be used for processing requests.
		 */
		public boolean isRESTDisabled();
		
		/**
		 * This routine is called by Themis client to know whether DNS API should be used for processing requests.
		 */
		public boolean isDNSDisabled();
	}
}
