package com.sollevel.demeter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.latency.SpeedTestStats;
import com.fendatro.smartconnect.vpn.VpnInfo;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.PreferenceProfile;
import com.sollevel.credentials.ActivityType;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.DataSource;
import com.sollevel.demeter.RecordHelper.DeviceInfo;
import com.sollevel.demeter.RecordHelper.RecordSet;
import com.sollevel.demeter.RecordHelper.VpnSessionDetails;
import com.sollevel.demeter.records.AccessPointRecord;
import com.sollevel.demeter.records.ActiveRecord;
import com.sollevel.demeter.records.ActivityRecord;
import com.sollevel.demeter.records.ActivityRecognitionRecord;
import com.sollevel.demeter.records.CellUsageRecord;
import com.sollevel.demeter.records.DeviceRecord;
import com.sollevel.demeter.records.GeoRecord;
import com.sollevel.demeter.records.InActiveRecord;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.NetworkRecord;
import com.sollevel.demeter.records.RecordFactory;
import com.sollevel.demeter.records.ScanListRecord;
import com.sollevel.demeter.records.ScanRecord;
import com.sollevel.demeter.records.SessionRecord;
import com.sollevel.demeter.records.SpeedRecord;
import com.sollevel.demeter.records.VpnRecord;
import com.sollevel.device.ActivityDetectionUtil;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.DetectedActivity;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.EventHandlerThread;
import com.sollevel.device.Logger2;
import com.sollevel.device.NamedThread;
import com.sollevel.device.NumberParser;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMVpnActionEvent;
import com.sollevel.events.UserRatingEvent;
import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.receivers.ProvisionReceiver;
import com.sollevel.themis.ThemisApResponse;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Manager Class to listen to SMCore events & flush the Demeter Data to Disk.
 */
public class DemeterManager extends EventHandlerThread{
	
	private static final String LOG_TAG = "DemeterManager";
	
	/**
	 * Context handed to the first getInstance call; used for preferences, system services,
	 * settings and record files.
	 */
	private Context context;
	
	private String packageName;
	
    /**
     * Created in initialize; delivers provision results to ProvisionCallbackListener.
     */
    private ProvisionReceiver receiverRegistry;
    
    /**
     * Created in initialize; runs the upload on uploadThread and is stopped on Wi-Fi disconnect,
     * re-login and mobile-data connect.
     */
    private DemeterUploader uploader;
    /**
     * Reused while alive, so startUploadThread never starts a second upload while the previous
     * thread is still running.
     */
    private NamedThread uploadThread;
    
    /**
     * Non-null after initialize; setLastKnownLocation only changes its latitude and longitude.
     */
    private Location lastKnownLocation;
    private Location previousLocation;
    
    /**
     * Created in the constructor, so it exists before initialize; holds the Wi-Fi and cellular
     * byte counters that the flush methods read and reset.
     */
    private TrafficCounter trafficCounter;
    private DemeterPerceptronController counterHelper;
    /**
     * Writes encoded records to files; the boolean passed to initialize decides whether it records
     * to disk.
     */
    private DemeterRecorder recordFileWriter;
    /**
     * Chosen by SDK level in initialize and queried afresh for each scan record and each cellular
     * speed test.
     */
    private MobileRecordProvider mobileRecordProvider;
        
    /**
     * 700 * 1024 = 716800 bytes, compared in isScanListTooLarge with the UTF-8 length of the
     * serialised scan list.
     */
    private final int maxRecordBytes = 700 * 1024; // size limit for pending scans
    /**
     * Scan records gathered since the last active, inactive or session write; each writer copies
     * or adds them and then clears the list.
     */
    private List<ScanRecord> scanRecords = new ArrayList<ScanRecord>();
    /**
     * Hop-on access points copied in on disconnect or re-login and consumed by flushUsageRecord.
     */
    private List<AccessPointRecord> apRecords = new ArrayList<AccessPointRecord>();
    
    /**
     * Latest Wi-Fi rating with its SSID and BSSID; a cellular rating never stays here but goes to
     * DemeterPrefs. flushRecordBuilder reads it, flushUsageRecord reads and clears it.
     */
    private RatingState pendingRating;
    /**
     * Rebuilt on successful provisioning, on a profile change and on a locale change; attached to
     * session, active and inactive records.
     */
    private DeviceRecord deviceRecord;
    private MobileRecord mobileRecord;
    /**
     * Latest location from onLocationEvent; stays null until the first location arrives and is
     * passed to the record builders in that state.
     */
    private GeoRecord geoRecord;
    /**
     * Replaced as a whole by each activity update and added to every scan record built afterwards.
     */
    private ActivityRecognitionRecord activityRecord;
    
    /**
     * Non-null only while a connected Wi-Fi session is being recorded: set by startUsageRecord,
     * cleared after the flush on DISCONNECTED or RE_LOGIN.
     */
    private SessionRecord.Builder recordBuilder;
    /**
     * One builder shared by buildDeviceRecord and onLocaleEvent; must be created before the first
     * buildDeviceRecord call.
     */
    private DeviceRecord.DeviceRecordBuilder deviceBuilder;
    private ActivityRecognitionRecord.ActivityRecognitionRecordBuilder activityBuilder;
    
    /**
     * RecordSet for the current Wi-Fi connection; beginConnection replaces it, and the detail
     * objects below are inner instances that must be recreated from the new set.
     */
    private RecordSet records = new RecordSet();
    private RecordSet.SessionDetails sessionRecord = records.new SessionDetails();
    private RecordSet.AssociationDetails associationRecord = records.new AssociationDetails();
    private RecordSet.AmIOnDetails amIOnRecord = records.new AmIOnDetails();
    private RecordSet.AuthDetails authRecord = records.new AuthDetails();
    /**
     * Current VPN session; flushVpnSession replaces it with an empty one after storing it.
     */
    private VpnSessionDetails vpnSessionRecord = new VpnSessionDetails();

    /**
     * Record type names passed to toEncoded and createRecordFile for the three kinds of record
     * file.
     */
    public static String activeType = "active";
    public static String inactiveType = "inactive";
    public static String sessionType = "session";
    
    // networks from the last perceptron event, turned into a scan record when flushed
    private List<WifiNetwork> cachedNetworks = new ArrayList<WifiNetwork>();
    /**
     * Speed results not yet written; every writer clears the list, and onSpeedTestEvent moves it
     * to DemeterPrefs while only mobile data is connected.
     */
    private List<SpeedRecord> speedRecords = new ArrayList<SpeedRecord>();
    
    private static DemeterManager instance;
    /**
     * True from a mobile-data CONNECTED until its DISCONNECTED, or until a Wi-Fi link starts
     * connecting or obtains an IP.
     */
    private boolean mdsConnected;
    
    /**
     * Defaults come from CoreUtil; the constructor replaces them with package manager values when
     * the lookup succeeds.
     */
    private String productName;
    private String productVersion;
    /**
     * Zero until cellular records are first consumed; isUsageRefreshDue measures its four-hour
     * window from here.
     */
    private long lastUploadTime = 0;
    // 2: Wi-Fi connected or connecting, 30: recording a session, 14: no Wi-Fi connection
    private int connectionState = -1;
    
    /**
     * Status strings compared in the CONNECTED case with the accumulator's connection status code
     * to pick the connectivity-check source.
     */
    private static String inheritedStatusCode = Integer.toString(14407);
    private static String personalStatusCode = Integer.toString(23000);
    private static String x8021StatusCode = Integer.toString(21050);
      
    /**
     * Ensure that the constructor is private.
     * Use <code>getInstance</code> to get the static single instance of the 
     * <code>DemeterManager</code>.
     */
    private DemeterManager(Context context) {
    	super("DemeterManager");
    	
	    this.context = context;

    	// Seeds connectionState from the live Wi-Fi link so the first events see 2 or 14 rather
    	// than -1.
    	WifiUtil wifi = WifiUtil.getInstance(this.context);
    	if (wifi.isConnected())
    	    connectionState = 2;
    	else
            connectionState = 14;
     	
    	packageName = context.getPackageName();

    	productName = CoreUtil.getProductName(this.context);
    	productVersion = CoreUtil.getProductVersion(this.context);    	

        PackageManager pm = context.getPackageManager();
        
        try {
            
        	// Package info overrides the CoreUtil values; if the lookup throws
        	// NameNotFoundException, the CoreUtil values are kept and only a log entry is made.
        	productVersion = pm.getPackageInfo(packageName, 0).versionName;
                
            ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
            
            productName = app != null ? (String)pm.getApplicationLabel(app) : "unknown";

        } catch (PackageManager.NameNotFoundException e) {
        	Logger2.error(LOG_TAG, "NameNotFoundException", e.getMessage());
        }
    	
        trafficCounter = new TrafficCounter(this.context);
    
    	// The handler thread starts here, while the periodic usage event is only scheduled later
    	// by initialize.
    	super.start(); // start the event handler thread
    }
       
    /**
     * Returns the single instance, creating it on first use.
     * @param applicationContext the application context.
     */
    public static DemeterManager getInstance(Context applicationContext) {
    	// Lazily creates the singleton; only the context of the first call is kept, later
    	// arguments are ignored.
    	if (instance == null)
            instance = new DemeterManager(applicationContext);
    	return instance;
    }
    
    /**
     * Forwards provision results to the handler thread, where onProvisionEvent rebuilds the device
     * record on a successful completion.
     */
    private class ProvisionCallbackListener implements ProvisionReceiver.ProvisionCallback {
    	@Override
    	public void onProvisionCallback(OMProvisionEvent e) {
    		Logger2.info(LOG_TAG, "onProvisionCallback");
    		if (e != null) {
    			ProvisionState operationState = e.getOperationState();
    			ProvisionResult result = e.getResult();

    			postEvent(new ProvisionEvent(operationState, result));
    		}
    	}
    }
       
    private class ProvisionEvent extends Event {
    	ProvisionState operationState;
    	ProvisionResult result;    	
        public ProvisionEvent(ProvisionState operationState, ProvisionResult result) {
            super("ProvisionEvent");
            this.operationState = operationState;
            this.result = result;
        }
    }
    
    /**
     * Carries the default locale string read when the change notice was received.
     */
    private class LocaleEvent extends Event {
    	private String locale;
    	
    	public LocaleEvent(String locale) {
    		super("LocaleEvent");
    		this.locale = locale;
    	}
    }
   
    /**
     * Reads Locale.getDefault at receive time instead of taking a value from the event, e.g.
     * "en_US"; a null event posts nothing.
     */
    private class LocaleReceiver extends EventReceiver<OMLocaleEvent> {
    
    	@Override
    	public void onEvent(OMLocaleEvent e) {
    		Logger2.info(LOG_TAG, "received locale change event");
    		if (e != null) {
    			String locale = Locale.getDefault().toString();
    			postEvent(new LocaleEvent(locale));
    		}
    	}  	
    }
    
    /**
     * Copy of a location fix taken off the bus event and consumed by onLocationEvent on the
     * handler thread.
     */
    private class LocationEvent extends Event {

    	private double latitude;
    	private double longitude;
    	private String provider;
    	private float accuracy;
    	private long age;
    	private double altitude;
    	private float bearing;
    	private float speed;

		public LocationEvent(double latitude, double longitude, String provider,
				float accuracy, long age, double altitude, float bearing, float speed) {
			super("LocationEvent");
			this.latitude = latitude;
			this.longitude = longitude;
			this.provider = provider;
			this.accuracy = accuracy;
			this.age = age;
            this.altitude = altitude;
            this.bearing = bearing;
            this.speed = speed;
		}
    }
    
    private class LocationReceiver extends EventReceiver<OMLocationEvent> {
        @Override
        public void onEvent(OMLocationEvent e) {
    		if (e != null) {		
   		    	// Latitude and longitude arrive as strings; a null or non-numeric value throws
   		    	// from parseDouble here and no event is posted.
   		    	double latitude = Double.parseDouble(e.getLat());
   		    	double longitude = Double.parseDouble(e.getLong());	
   		    	String provider = e.getProvider();
   		    	float accuracy = e.getAccuracy();
   		    	long age = e.getAge();
                double altitude = e.getAltitude();
                float bearing = e.getBearing();
                float speed = e.getSpeed();
     	
		    	postEvent(new LocationEvent(latitude, longitude, provider, accuracy, age, altitude, bearing, speed));	    	
    		}
        }             
    }
    
    /**
     * Immutable copy of a connection progress event. Depending on status, extras holds an Integer
     * disconnect reason or status code, or a Boolean for a walled connection.
     */
    private class ConnectionStatusEvent extends Event {
    	private final ConnectionEvent status;
    	private final ConnectionInfo network;
    	private final ConnectionTrigger connectionMode;
    	private final DataSource networkType;
    	private final int statusCode;
    	private final CompositeAccumulator accumulator;
    	private final String sessionId;
    	private final Object extras;

		public ConnectionStatusEvent(ConnectionEvent status, ConnectionInfo network, ConnectionTrigger connectionMode, DataSource networkType, int statusCode, CompositeAccumulator accumulator, String sessionId, Object extras) {
			super("ConnectionEvent");
			this.status = status;
			this.network = network;
			this.connectionMode = connectionMode;
			this.networkType = networkType;
			this.statusCode = statusCode;
			this.accumulator = accumulator;
			this.sessionId = sessionId;
			this.extras = extras;
		}
    }
    
    /**
     * A null event posts nothing; otherwise every field is copied so the handler thread works on a
     * stable snapshot.
     */
    private class ConnectionProgressReceiver extends EventReceiver<OMConnectionProgressEvent> {

		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			if (event != null) {
				ConnectionEvent status = event.getStatus();
				ConnectionInfo network = event.getNetwork();
				ConnectionTrigger connectionMode = event.getConnectionMode();
				DataSource networkType = event.getNetworkType();
				int statusCode = event.getStatusCode();
				CompositeAccumulator accumulator = event.getAccumulator();
				String sessionId = event.getCurrentSessionId();
				Object extras = event.getExtras();

				postEvent(new ConnectionStatusEvent(status, network, connectionMode, networkType, statusCode, accumulator, sessionId, extras));
			}
		}
    }
    
    /**
     * onSpeedTestEvent records the throughput fields only when testType is above zero.
     */
    private class SpeedTestEvent extends Event {
    	private final SpeedTestStats stats;
    	private final int testType;
    	private final boolean userTriggered;
    	private final int statusCode;
    	private final ConnectionInfo network;
    	private final long endTime;
    	
		public SpeedTestEvent(SpeedTestStats stats, int testType, boolean userTriggered, ConnectionInfo network, 
				long endTime, int statusCode) {
			super("SpeedTestEvent");
			this.stats = stats;
			this.testType = testType;
			this.userTriggered = userTriggered;
		    this.statusCode = statusCode;
			this.network = network;
			this.endTime =  endTime;

		}
    }
    
    private class SpeedTestReceiver extends EventReceiver<OMSpeedTestCompleteEvent> {
    	@Override
    	public void onEvent(OMSpeedTestCompleteEvent e) {
    		if (e != null) {
    			SpeedTestEvent speedTestEvent = new SpeedTestEvent(e.getSMCSpeedTestStats(), e.getTestType(), 
    					e.getIsUserTriggered(), e.getNetwork(), e.getEndTime(), e.getStatusCode());
    			postEvent(speedTestEvent);
    		}
    	}
    }
    
    /**
     * Holds the manager lock because it writes pendingRating directly instead of posting to the
     * handler thread.
     */
    private class UserRatingReceiver extends EventReceiver<UserRatingEvent> {
    	@Override
    	public void onEvent(UserRatingEvent e) {
    		synchronized(DemeterManager.this) {
    			Logger2.info(LOG_TAG, "onRatingEvent");
        		if (e != null) {
        			DataSource networkType = e.getNetworkType();
        			// A rating without a network type is dropped.
        			if (networkType != null) {
        				// A Wi-Fi rating is held with its SSID and BSSID until the session is
        				// flushed. Any other type replaces the stored cellular rating, e.g. a
        				// cellular rating of 4 is saved to DemeterPrefs and pendingRating ends
        				// null.
        				pendingRating = new RatingState(e.getNetworkType(), e.getRating());
        				if (pendingRating.networkType == DataSource.WIFI) {
        					pendingRating.ssid = e.getSsid();
        					pendingRating.bssid = e.getBssid();
        				} else {
        					DemeterPrefs.clearInactiveCellularRating(context);
        					DemeterPrefs.saveInactiveCellularRating(context, pendingRating.rating);
        					pendingRating = null;
        				}
        			}	
        		}
    		}
    	}
    }
    
    /**
     * Timer tick posted by schedulePeriodicUsage; onUsageCounterEvent reschedules it after each
     * run.
     */
    private class UsageCounterEvent extends Event {
    	UsageCounterEvent() {
			super("UsageCounterIncrementEvent");
		}	
    }
    
    /**
     * Copy of a VPN action; duration and byte counts are only read for UPDATE and END.
     */
    private class VpnActionEvent extends Event {
        private OMVpnActionEvent.ActionType actionType;
        private VpnInfo vpnInfo;
        private boolean connectionSuccess;
        private String failureReason;
        private double duration;
        private double bytesRx;
        private double bytesTx;
        
        private VpnActionEvent(OMVpnActionEvent.ActionType actionType, VpnInfo vpnInfo, boolean connectionSuccess, String failureReason, double duration,
                double bytesRx, double bytesTx) {
            super("VpnActionEvent");
            this.actionType = actionType;
            this.vpnInfo = vpnInfo;
            this.connectionSuccess = connectionSuccess;
            this.failureReason = failureReason;
            this.duration = duration;
            this.bytesRx = bytesRx;
            this.bytesTx = bytesTx;
        }
    }
     
    /**
     * Builds the activity record directly under the manager lock, replacing the previous one; each
     * detected activity becomes an ActivityRecord whose type and confidence are mapped by
     * RecordUtil.
     */
    private class ActivityUpdateReceiver extends EventReceiver<OMActivityUpdateEvent> {
    	
    	@Override
    	public void onEvent(OMActivityUpdateEvent e) {
    		boolean moving = false;
    		
    		synchronized(DemeterManager.this){
    			List<DetectedActivity> probableActivities = e.getProbableActivities();
    			moving = ActivityDetectionUtil.isMoving();
       
    			activityBuilder = new ActivityRecognitionRecord.ActivityRecognitionRecordBuilder();
            
    			activityBuilder = activityBuilder.addMoving(moving);
            
    			for (  int i = 0; i < probableActivities.size(); i++ ) {
    				DetectedActivity activity = probableActivities.get(i);
                
    				ActivityType type = activity.getActivityType();
    				int confidence = activity.getConfidence();

    				int detectedActivity = RecordUtil.getDetectedActivity(type);
    				int activityRank = RecordUtil.getActivityRank(confidence);
                
    				ActivityRecord activityItem = new ActivityRecord.Builder().addConfidence(activityRank).addDetectedActivity(detectedActivity).build();
                
    				activityBuilder.addRecord(activityItem);
    			}
    			
    			// Detection time is the start stamp and elapsed realtime the end stamp, exactly as
    			// the event reports them.
    			activityBuilder.addTimeStamp(e.getDetectionTime());
    			activityBuilder.addEndTimeStamp(e.getElapsedRealTimeMillis());
    			activityRecord = activityBuilder.build();
    		}
    	}
    }
    
    /**
     * Posts the scan list with its event type; handleEventType decides when the list becomes a
     * scan record.
     */
    private class PerceptronReceiver extends EventReceiver<OMDemeterPerceptronEvent> {
    	@Override
    	public void onEvent(OMDemeterPerceptronEvent event) {
    		PerceptronEvent perceptronEvent = new PerceptronEvent(event.getWifiNetworkList(), event.getCurrentSessionId(),
    				event.getEventType(), event.getNoConnectReason());
    		postEvent(perceptronEvent);
    	}
    }
    
    /**
     * Must run once after getInstance: it creates the collaborators the handlers use, subscribes
     * the receivers, builds the first device and mobile records, and starts the five-minute usage
     * timer.
     */
    public void initialize(boolean enableRecordToDisk) {
    	recordFileWriter = new DemeterRecorder(enableRecordToDisk, context);
    	receiverRegistry = new ProvisionReceiver();
    	uploader = new DemeterUploader(context);
    	counterHelper = new DemeterPerceptronController(context);
    	lastKnownLocation = new Location("");					// create a non-null default location
    	previousLocation = new Location("");					// create a non-null default location
    	// Must be set before buildDeviceRecord runs below, because that method passes it to
    	// RecordHelper.
    	deviceBuilder = (DeviceRecord.DeviceRecordBuilder) RecordFactory.createBuilder(RecordFactory.DEVICE);
        
    	registerEventListeners();
    	deviceRecord = buildDeviceRecord();     
    	
    	// JELLY_BEAN_MR2 and later get the telephony-backed provider; older releases get the base
    	// provider.
    	mobileRecordProvider = DeviceIdentity.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? 
    		new TelephonyMobileRecordProvider(context) : new MobileRecordProvider();

    	mobileRecord = mobileRecordProvider.getMobileRecord();

    	// move a leftover last cell record into the stored cell records
        CellUsageRecord lastCellUsageRecord = DemeterPrefs.loadLastCellRecord(this.context);
        // A last cell record left over from an earlier run is moved into the stored list before
        // the timer starts saving new last records.
        if (lastCellUsageRecord != null) {
        	DemeterPrefs.appendCellRecord(this.context, lastCellUsageRecord);
        	DemeterPrefs.clearLastCellRecord(context);
        }
        
    	schedulePeriodicUsage();		// kick off the usage timer
    }
    
    /**
     * Subscribes one new receiver per bus event type plus the provision callback; calling this
     * more than once would subscribe each receiver again.
     */
    private void registerEventListeners() {
    	receiverRegistry.register(new ProvisionCallbackListener());
    	
    	EventCenter ec = EventCenter.getInstance();
    	ec.subscribe(OMPreferenceProfileChangeEvent.class, new PreferenceProfileReceiver());
    	ec.subscribe(OMConnectionProgressEvent.class, new ConnectionProgressReceiver());
    	ec.subscribe(OMLocaleEvent.class, new LocaleReceiver());
    	ec.subscribe(OMDemeterPerceptronEvent.class, new PerceptronReceiver()); 
    	ec.subscribe(OMLocationEvent.class, new LocationReceiver());
    	ec.subscribe(OMThemisProbeEvent.class, new ThemisProbeListener());
    	ec.subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestReceiver());
    	ec.subscribe(OMActivityUpdateEvent.class, new ActivityUpdateReceiver());
    	ec.subscribe(UserRatingEvent.class, new UserRatingReceiver());
    	ec.subscribe(OMVpnActionEvent.class, new VpnActionReceiver());
    }
    
    private class PreferenceProfileReceiver extends EventReceiver<OMPreferenceProfileChangeEvent> {
    	
    	@Override
    	public void onEvent(OMPreferenceProfileChangeEvent event) {
    	    // rebuild the device record from the currently active profile
            try {
                PreferenceProfileManager mgr = SolleVel.getSMCPreferenceProfileManager();
                SmartConnectConfig activeProfile = null;
                // A null manager or no active profile leaves deviceRecord unchanged; an
                // SmcException is only logged.
                if (mgr != null && (activeProfile = mgr.getActive()) != null) {
                    deviceRecord = buildDeviceRecord();
                }
            } catch (SmcException ex) {
                Logger2.warn(LOG_TAG, "Error in PreferenceProfileChangeReceiver", ex.toString());
            }    	    
    	}
    }

    /**
     * A rating of -1 is also the value flushUsageRecord records when no rating is pending.
     */
    private class RatingState {
    	private int rating = -1;
    	private DataSource networkType;
    	private String ssid;
    	private String bssid;
    	
    	RatingState(DataSource networkType, int rating) {
    		this.networkType = networkType;
    		this.rating = rating;
    	}
    }
    
    
    /**
     * For a successful probe, builds a separate RecordSet from the probe's accumulator and writes
     * it at once as an active record. The current connection's details are left alone, but the
     * pending scan and speed records are consumed.
     */
    private class ThemisProbeListener extends EventReceiver<OMThemisProbeEvent> {
    	@Override
    	public void onEvent(OMThemisProbeEvent event) {
    		synchronized(DemeterManager.this) {
    			try {
    				if (event != null) {
    					OMThemisProbeEvent.CompletionType reason = event.getCompletionType();
    					if (reason != null && reason == OMThemisProbeEvent.CompletionType.SUCCESSFUL) {
    						Logger2.debug(LOG_TAG, "OMThemisProbeDoneEvent received ");
    						CompositeAccumulator accumulator = event.getAccumulator();
    						WifiNetwork network = event.getProbingNetwork();
    						String sessionId = event.getSessionId();
    						AuthMethod authType = event.getAuthMethod();
    						String accessProcedure = NetworkUtil.getAccessProcedure(authType);

    						RecordSet mySet = new RecordSet();
    						RecordSet.SessionDetails localSession = mySet.new SessionDetails();
    						// Start time is now and the source is "probe", unlike a normal
    						// connection, which takes both from the accumulator and the trigger.
    						localSession.startTime = System.currentTimeMillis();
    						localSession.connectionSource = "probe";
    						localSession.sessionId = sessionId;
    						localSession.networkRecord = RecordHelper.buildNetworkRecord(network, accumulator);
    						List<NetworkRecord> knownNetworks = RecordHelper.getNetworkRecordList(context);
    						ScanListRecord scanList = RecordHelper.buildScanListRecord(knownNetworks);
    						localSession.scanRecord = RecordHelper.buildScanRecord(scanList, geoRecord, mobileRecord, activityRecord);
    						localSession.deviceRecord = deviceRecord;
    						localSession.accessProcedure = accessProcedure;
    						localSession.themisSource = getNetworkType(network);

    						RecordSet.AssociationDetails localAssociation = mySet.new AssociationDetails();
    						// Association spans connection start to DHCP acquisition; its status
    						// is fixed to ValidIP because only successful probes reach this point.
    						localAssociation.startTime = RecordUtil.getConnectionStartTime(accumulator);
    						mySet.activeStartRecord = RecordHelper.buildActiveStartRecord(localSession);	
    						localAssociation.status = "ValidIP";
    						boolean v4 = ClientSettings.getInstance(context).reportWiFiIP();
    						localAssociation.ipStack = RecordHelper.buildIpStack(accumulator, v4);
    						localAssociation.endTime = RecordUtil.getDhcpAcquiredTime(accumulator);
    						mySet.associationRecord = RecordHelper.buildAssociationRecord(localAssociation);
    						mySet.networkRecord = RecordHelper.buildNetworkRecord(network, accumulator);
    						RecordSet.AmIOnDetails localAmION = mySet.new AmIOnDetails();
    						// The connectivity check is always recorded as a captive-portal check
    						// with result 1.
    						localAmION.startTime =  RecordUtil.getAmIOnTime(accumulator, true);
    						localAmION.source = "captiveportal";
    						localAmION.result = 1;
    						localAmION.endTime = RecordUtil.getAmIOnTime(accumulator, false);
    						mySet.amIOnRecord = RecordHelper.buildAmIOnRecord(localAmION, true, accumulator);
    						RecordSet.AuthDetails localAuth = mySet.new AuthDetails();
    						localAuth.result = RecordUtil.getLoginResult(accumulator);
    						mySet.authRecord = RecordHelper.buildAuthRecord(localAuth, accumulator);
    						// ProbeEndTime from the accumulator is used when positive, otherwise
    						// the current time; e.g. a value of 0 gives now.
    						long connEndTime = NumberParser.getLong(accumulator.getValue("ProbeEndTime"));
    						mySet.endTime = connEndTime > 0 ? connEndTime : System.currentTimeMillis();
    						createProbeActiveRecord(mySet, sessionId);
    					}    		
    				}
    			} catch (Exception e) {
    				// Any failure is logged here, so it does not propagate out of the receiver.
    				Logger2.error(LOG_TAG, e);
    			}
    		}
    	}
    }
    
    /**
     * Starts a fresh RecordSet for a Wi-Fi connection, with session details from the network,
     * trigger and accumulator. It is called on LINK_CONNECTING for non-OS triggers and on
     * RECEIVED_IP for OS or uninitialized triggers, both writing inactive data first. RE_LOGIN
     * calls it without that write.
     */
    private void beginConnection(ConnectionStatusEvent e, WifiNetwork network, boolean viaOsConnection) {

        // write out pending inactive data before the new connection starts
		if (viaOsConnection)
			saveInactiveRecord(e.sessionId, true);
    	
    	ConnectionTrigger trigger = e.connectionMode;
    	CompositeAccumulator accumulator = e.accumulator;
    	// connectionState stays 2 until startUsageRecord sets 30 or a disconnect sets 14.
    	connectionState = 2;
    	
    	// The access procedure stays empty when the network has no auth records.
    	String authType = "";
    	String localConnSource = RecordUtil.getConnectionSource(trigger, network.isUserProbeEnabled());
        long connStartTime = RecordUtil.getConnectionStartTime(accumulator);
    	
        if (network.getAuthRecords() != null) {
        	AuthMethod method = network.getBestAuthMethod();
    		authType = RecordUtil.getAuthType(method);
        }
        
        // Replacing the set discards details from any earlier connection, which is why each detail
        // object is recreated from the new set.
        records = new RecordSet();
        sessionRecord = records.new SessionDetails();
        sessionRecord.startTime = connStartTime;
        sessionRecord.connectionSource = localConnSource;
        sessionRecord.networkRecord = RecordHelper.buildNetworkRecord(network, accumulator);
        List<NetworkRecord> networkRecordList = RecordHelper.getNetworkRecordList(context);
		// Without stored known networks the scan list holds only this network, e.g. an empty
		// stored list gives a one-entry list of the current network.
		if (networkRecordList== null || networkRecordList.size() == 0) {
			networkRecordList = new ArrayList<NetworkRecord>();
			networkRecordList.add(sessionRecord.networkRecord);
		}
		ScanListRecord networkList = RecordHelper.buildScanListRecord(networkRecordList);
		sessionRecord.scanRecord = RecordHelper.buildScanRecord(networkList, geoRecord, mobileRecord, activityRecord);
		sessionRecord.deviceRecord = deviceRecord;
		sessionRecord.accessProcedure = authType;
		sessionRecord.themisSource = getNetworkType(network);
		
		associationRecord = records.new AssociationDetails();
		associationRecord.startTime = connStartTime;
    }
    
    /**
     * Wi-Fi events drive the record lifecycle; mobile-data (MDS) events only track mobile state
     * and cellular traffic, and other network types are ignored. The whole handler holds the lock
     * shared with the receivers that write fields directly.
     */
    private void onConnectionEvent(ConnectionStatusEvent e) {
    	synchronized(this) {
    		ConnectionEvent status = e.status;
        	DataSource networkType = e.networkType;
        	ConnectionTrigger trigger = e.connectionMode;
        	CompositeAccumulator accumulator = e.accumulator;
    		WifiNetwork network = null;
    		
    		if (networkType == DataSource.WIFI) {
        		// The cast relies on Wi-Fi events carrying a WifiNetwork.
        		network = (WifiNetwork) e.network;
        		
    			switch(status) {
    			case LINK_CONNECTING: 
    				// store pending cellular usage if the mobile data connection was up
    				flushUsageRecordIfMobile();           	
    				// write out a session cached from the previous connection
    				saveConnectedRecords();

    				// OS-triggered connections are started on RECEIVED_IP instead
    				if (trigger != ConnectionTrigger.OS_CONN && trigger != ConnectionTrigger.UNINITIALIZED)
    					beginConnection(e, network, true);
    				
    				break;

    			case DISCONNECTED:
    				// if we are in the middle of recording network data, store the current base data in file
    				if (uploader != null)
    					uploader.stop();
    				// Counters are updated before flushUsageRecord reads them through
    				// buildWifiUsageRecord.
    				trafficCounter.updateWifiTrafficCounter();
    				// Pending cellular traffic and the open VPN session go to DemeterPrefs first,
    				// so flushUsageRecord can attach them to the session.
    				flushCellTraffic();
    				flushVpnSession();
    				
    				// A live builder means session recording started; otherwise a connection that
    				// reached state 2 without recording still gets an active record.
    				if (recordBuilder != null) {
        				Logger2.info(LOG_TAG, "HopOn Bssid size ", network.getHopOnAccessPointList().size());
            			addHopOnAccessPoints(network);
     					flushUsageRecord(accumulator, e.sessionId);
     					// Hop-on points are cleared on the network only after being copied into
     					// apRecords.
     					network.clearHopOnAccessPoints();
     					recordBuilder = null;
     				} else if (connectionState == 2)
    				    createActiveRecord(accumulator, e.sessionId, network);
     				
    				connectionState = 14;
    				break;
    			// Same flush as DISCONNECTED, but the Wi-Fi counter is also reset and a new
    			// connection record begins at once, without an inactive write; beginConnection
    			// sets state 2.
    			case RE_LOGIN:
    				if (uploader != null)
    					uploader.stop();
    				trafficCounter.updateWifiTrafficCounter();
    				flushCellTraffic();
    				flushVpnSession();
    				
    				if (recordBuilder != null) {
        				Logger2.info(LOG_TAG, "HopOn Bssid size ", network.getHopOnAccessPointList().size());
            			addHopOnAccessPoints(network);
     					flushUsageRecord(accumulator, e.sessionId);
     					network.clearHopOnAccessPoints();
     					recordBuilder = null;
     					trafficCounter.resetWiFiCounter();
     				} else if (connectionState == 2)
    				    createActiveRecord(accumulator, e.sessionId,  network);
    				beginConnection(e, network, false);
    				break;
    			// Only records an Integer reason, on the set and, while a session is recording, on
    			// the session builder.
    			case AUTO_DISCONNECT:
    			case USER_DISCONNECT:
    				if (e.extras != null && e.extras instanceof Integer) {
    					records.disconnectReason = (Integer) e.extras;
    					if (recordBuilder != null) recordBuilder.addWiFiDisconnectReason((Integer)e.extras);
    				}
    				break;
    			// Completes the association stage with status, IP stack and DHCP time; a fresh
    			// AuthDetails starts the login stage and the Wi-Fi counter restarts for this
    			// connection.
    			case RECEIVED_IP:
    				// if triggered via a connect from the OS
    				if (trigger == ConnectionTrigger.OS_CONN || trigger == ConnectionTrigger.UNINITIALIZED) {
    					beginConnection(e, network, true);
    				}
    				// Asks for a forced location update so the records get a fresh fix.
    				requestLocationUpdate();	
    				// Wi-Fi with an IP now takes over from mobile data.
    				mdsConnected = false;
    				
    				associationRecord.status = "ValidIP";
    				boolean v4 = ClientSettings.getInstance(context).reportWiFiIP();
    				associationRecord.ipStack = RecordHelper.buildIpStack(accumulator, v4);
    				associationRecord.endTime = RecordUtil.getDhcpAcquiredTime(accumulator);
    				records.associationRecord = RecordHelper.buildAssociationRecord(associationRecord);
    				records.networkRecord = RecordHelper.buildNetworkRecord(network, accumulator);
    				authRecord = records.new AuthDetails();
    				trafficCounter.resetWiFiCounter();
    				break;
    			// Failed association: the end time is the connection end, and X8021 networks also
    			// get an auth record built from the current details.
    			case ASSOCIATION_FAILED:
    			case IP_CONFIG_FAILED:
    				associationRecord.status = "FailedIP";
    				associationRecord.endTime = RecordUtil.getConnectionEndTime(accumulator);
    				// v4 is the variable declared in the RECEIVED_IP case; all cases of a switch
    				// share one scope.
    				v4 = ClientSettings.getInstance(context).reportWiFiIP();
    				associationRecord.ipStack = RecordHelper.buildIpStack(accumulator, v4);
    				records.associationRecord = RecordHelper.buildAssociationRecord(associationRecord);
    				records.networkRecord = RecordHelper.buildNetworkRecord(network, accumulator);
    				if (network != null && network.getAccessType() == AuthMethod.X8021) {
    					records.authRecord = RecordHelper.buildAuthRecord(authRecord, accumulator);
    				}
    				break;
    			case CHECKING_CONNECTVITY:
    				// starting a new amI on attempt
    				amIOnRecord = records.new AmIOnDetails();
    				amIOnRecord.startTime = RecordUtil.getAmIOnTime(accumulator, true);
    				break;			
    			// Records a failed check on a new details object, so no start time is carried,
    			// together with the auth result so far.
    			case NETWORK_REQUEST_BLOCKED:
    				amIOnRecord = records.new AmIOnDetails();
    				amIOnRecord.result = 0;
    				records.amIOnRecord = RecordHelper.buildAmIOnRecord(amIOnRecord, false, accumulator);
    				records.authRecord = RecordHelper.buildAuthRecord(authRecord, accumulator);
    				break;
    			// Completes the check begun at CHECKING_CONNECTVITY as failed; X8021 networks also
    			// record auth.
    			case AMION_FAILED:
    				amIOnRecord.result = 0;
    				amIOnRecord.endTime =  RecordUtil.getAmIOnTime(accumulator, false);
    				records.amIOnRecord = RecordHelper.buildAmIOnRecord(amIOnRecord, false, accumulator);
    				if (network != null && network.getAccessType() == AuthMethod.X8021) {
    					records.authRecord = RecordHelper.buildAuthRecord(authRecord, accumulator);
    				}
    				break;
    			// A non-null extras (a Boolean) ends the case here with nothing recorded.
    			// Otherwise the portal check is recorded as successful, the active record written
    			// and session recording begun, which moves connectionState to 30.
    			case CONNECTED_WALLED:
    				Logger2.info(LOG_TAG, "connection walled");
    				
    				if (e.extras != null) {
    					boolean forceConnect = (Boolean) e.extras;
    					break;
    				}
    				amIOnRecord.source = "captiveportal";	
    				amIOnRecord.result = 1;
    				amIOnRecord.endTime = RecordUtil.getAmIOnTime(accumulator, false);
					records.amIOnRecord = RecordHelper.buildAmIOnRecord(amIOnRecord, false, accumulator);
					createActiveRecord(accumulator, e.sessionId, network);
					startUsageRecord(network, accumulator, e.sessionId);
					break;
    			// Portal reached and login starting: the check is recorded as a successful
    			// captive-portal check, built with the flag true unlike the walled and failed
    			// cases.
    			case LOGGING_IN:
    				amIOnRecord.source = "captiveportal";	
    				amIOnRecord.result = 1;
    				amIOnRecord.endTime = RecordUtil.getAmIOnTime(accumulator, false);
    				records.amIOnRecord = RecordHelper.buildAmIOnRecord(amIOnRecord, true, accumulator);
    				break;   			
    			case CONNECTED:  // flush session, start new one and start recording session usage
    				sessionRecord.connectionSource = RecordUtil.getConnectionSource(trigger, network.isUserProbeEnabled());

    			   	// An Integer extras becomes the session status code.
    			   	if (e.extras != null && e.extras instanceof Integer) 
        				sessionRecord.statusCode = (Integer) e.extras;

        					// The accumulator's status code picks the check source; only a match
        					// with one of the three codes adds the check record, and the 8021x
        					// match also records auth.
        					String statusCode = RecordHelper.getConnStatusCode(accumulator);
        					if (statusCode != null) {
            					boolean shouldAddAmIO = false;
            					if (statusCode.equals(inheritedStatusCode)) {
            						amIOnRecord.source = "inherited";
            						shouldAddAmIO = true;
            					} else if (statusCode.equals(personalStatusCode)) {
            						amIOnRecord.source = "personal";
            						shouldAddAmIO = true;
            					} else if (statusCode.equals(x8021StatusCode)) {
            						amIOnRecord.source = "8021x";
            						records.authRecord = RecordHelper.buildAuthRecord(authRecord, accumulator);
            						shouldAddAmIO = true;
            					}     						
            					amIOnRecord.result = 1;
            				    amIOnRecord.endTime = RecordUtil.getAmIOnTime(accumulator, false);

            					if (shouldAddAmIO)
            					    records.amIOnRecord = RecordHelper.buildAmIOnRecord(amIOnRecord, false, accumulator);
        				}
        				
					// Order matters: createActiveRecord consumes the pending scan and speed
					// records, so the session snapshot from startUsageRecord starts with none.
					createActiveRecord(accumulator, e.sessionId, network);
					startUploadThread();
					
					startUsageRecord(network, accumulator, e.sessionId);
					break;		

    			// Login stage succeeded; the auth record is rebuilt with result 1.
    			case LOGIN_SUCCESS:		
    				authRecord.result = 1;
    				records.authRecord = RecordHelper.buildAuthRecord(authRecord, accumulator);	
    				break;
    			
    			// User and OS connections still get an active record and session recording after a
    			// failed login; other triggers only record the auth result.
    			case LOGIN_FAILED:
    				authRecord.result = 0;
    				records.authRecord = RecordHelper.buildAuthRecord(authRecord, accumulator);	
    				
    				if (trigger == ConnectionTrigger.USER_CONN || trigger == ConnectionTrigger.OS_CONN) { 
    					createActiveRecord(accumulator, e.sessionId, network);
    					startUsageRecord(network, accumulator, e.sessionId);
    				}
    				break;
    				
    			default:
    				break;
    			}
    		} else if (networkType == DataSource.MDS) {
    			switch(status) {
    			case CONNECTED:
    				if (uploader != null)
    					uploader.stop();
    				mdsConnected = true;
    				break;
    			case DISCONNECTED: 
    				mdsConnected = false;
    				flushCellTraffic();
    				break;
    			default:
    				break;
    			}
    		} 		
    	}
    }

    /**
     * Only posts the copy; the VPN state itself is changed on the handler thread.
     */
    private class VpnActionReceiver extends EventReceiver<OMVpnActionEvent> {
        
        @Override
        public void onEvent(OMVpnActionEvent event) {
            synchronized(DemeterManager.this) {
                VpnActionEvent vpnActionEvent = new VpnActionEvent(
                        event.getActionType(), event.getVpnInfo(), event.isConnectionSuccess(), event.getFailureReason(), 
                        event.getDuration(), event.getBytesRx(), event.getBytesTx());
                postEvent(vpnActionEvent);
            }
        }
    }
    
	/**
	 * Rebuilds from the shared deviceBuilder with the new language rather than calling
	 * buildDeviceRecord, so the other device fields are not re-read.
	 */
	private void onLocaleEvent(LocaleEvent locale) {
		synchronized(this) {			
       		deviceBuilder.addLanguage(locale.locale);
       		deviceRecord = deviceBuilder.build();
		}
	}
       
    /**
     * Replaces geoRecord with a record stamped at processing time; the fix's own age is carried
     * separately.
     */
    private void onLocationEvent(LocationEvent locationEvent) {
    	synchronized(this) {
    		GeoRecord.Builder builder = (GeoRecord.Builder) RecordFactory.createBuilder(RecordFactory.GEO);
    		builder.addTimeStamp(System.currentTimeMillis());
    		builder.addLatitude(locationEvent.latitude);
    		builder.addLongitude(locationEvent.longitude);			
    		builder.addSource(locationEvent.provider);
    		builder.addAccuracy(locationEvent.accuracy);
    		builder.addAge(locationEvent.age);
            builder.addAltitude(locationEvent.altitude);
            builder.addBearing(locationEvent.bearing);
            builder.addSpeed(locationEvent.speed);
            Logger2.info(
                LOG_TAG, 
                "Location:", 
                "Age=", locationEvent.age,
                ", Altitude=", locationEvent.altitude,
                ", Bearing=", locationEvent.bearing,
                ", Speed=", locationEvent.speed);
			
			geoRecord = builder.build();
    		setLastKnownLocation(locationEvent.latitude, locationEvent.longitude);
    	}
    }
       
    /**
     * Only a successful PROVISION_COMPLETED rebuilds the device record; every other state or
     * result is ignored.
     */
    private void onProvisionEvent(ProvisionEvent provisionEvent) {
    	synchronized(this) {
    		ProvisionState operationState = provisionEvent.operationState;
    		ProvisionResult result = provisionEvent.result;
    		if (operationState == ProvisionState.PROVISION_COMPLETED) {
    			if (result == ProvisionResult.SUCCESS) {
    				deviceRecord = buildDeviceRecord();    				
    			} 
    		}
    	}
    }

    /**
     * Builds one speed record. A Wi-Fi network adds its network record; anything else, including a
     * null network, is reported as Cellular with a fresh mobile record.
     */
    private void onSpeedTestEvent(SpeedTestEvent speedTestEvent) {
    	synchronized(this) {
    		SpeedRecord.SpeedRecordBuilder speedBuilder = (SpeedRecord.SpeedRecordBuilder) RecordFactory.createBuilder(RecordFactory.SPEED);
    		speedBuilder.addTimeStamp(System.currentTimeMillis());
    		speedBuilder.addStartTimeStamp(speedTestEvent.stats.getStartTime());
    		
    		String media;
    		if (speedTestEvent.network != null && speedTestEvent.network instanceof WifiNetwork) { 
    			media = "Wi-Fi";
    			speedBuilder.addMedia(media);
    		    speedBuilder.addNetworkRecord(RecordHelper.buildNetworkRecord((WifiNetwork) speedTestEvent.network, null));
    		} else {
    			media = "Cellular";
    			speedBuilder.addMedia(media);    			
    			mobileRecord = mobileRecordProvider.getMobileRecord();
    			speedBuilder.addMobileRecord(mobileRecord);
    		}
    		
    		speedBuilder.addGeoRecord(geoRecord);
    		// Mode 1 means user-triggered, 0 otherwise.
    		int mode = speedTestEvent.userTriggered ? 1 : 0;
    		speedBuilder.addMode(mode);

    		URL latencyServer = speedTestEvent.stats.getLatencyServer();
    		// A missing latency server is recorded as an empty URL string.
    		String serverURL = latencyServer != null ? latencyServer.toString() : "";
    		speedBuilder.addServerURL(serverURL);
    		speedBuilder.addLatency(speedTestEvent.stats.getLatency());
    		speedBuilder.addPacketLoss(speedTestEvent.stats.getPacketLossPercentage());
    		
    		speedBuilder.addTestType(speedTestEvent.testType);
    		speedBuilder.addStatusCode(speedTestEvent.statusCode);
  
    		// A testType of 0 or below records only latency and packet loss.
    		if (speedTestEvent.testType > 0) {
    			speedBuilder.addDownloadSpeed(speedTestEvent.stats.getAverageDownloadRate());
    			speedBuilder.addUploadSpeed(speedTestEvent.stats.getAverageUploadRate());
    			speedBuilder.addUploadDataBytes(speedTestEvent.stats.getUploadDataBytes());
    			speedBuilder.addUploadTimeTaken(speedTestEvent.stats.getUploadTimeTaken());
    			speedBuilder.addDownloadDataBytes(speedTestEvent.stats.getDownloadDataBytes());
    			speedBuilder.addDownloadTimeTaken(speedTestEvent.stats.getDownloadTimeTaken());
    		} 
    				
    		speedBuilder.addEndTimeStamp(speedTestEvent.endTime);
    		Logger2.info(
                LOG_TAG, 
                "SpeedTest:", 
                media,
                "Stats = ", speedTestEvent.stats.toString(), 
                ", ",
                "Mode = ", speedTestEvent.userTriggered, 
                ", TestType = ", speedTestEvent.testType);
    		
    		speedRecords.add(speedBuilder.build());
    		
    		// Save the speed test record only if the MDS connection is up and we are not connected to WiFi which has it's own speed records.
    		if (mdsConnected && connectionState == 14) {
    			// Cached results are placed before the new ones, oldest first; e.g. two cached
    			// plus one new saves three and empties the in-memory list.
    			List<SpeedRecord> cachedSpeedRecords = DemeterPrefs.loadInactiveSpeedRecords(context);
    			if (cachedSpeedRecords != null)
    				speedRecords.addAll(0, cachedSpeedRecords);
    			DemeterPrefs.saveInactiveSpeedRecords(context, speedRecords);	
    			speedRecords.clear();
    		}
    	}
    }
       
    private void flushOnPerceptron(PerceptronEvent perceptron) {
       	handleEventType(perceptron.eventType, perceptron.networkList, perceptron.sessionId);
    }
    
    /**
     * Every tick saves a last cell record from the current cellular counters and, while a session
     * is recording, saves a fresh session snapshot. It then schedules the next tick.
     */
    private void onUsageCounterEvent(UsageCounterEvent usageEvent) {
    	trafficCounter.updateCellTrafficCounter();
        CellUsageRecord lastCellUsageRecord = RecordHelper.buildCellUsageRecord(context, trafficCounter);
        DemeterPrefs.saveLastCellRecord(this.context, lastCellUsageRecord);

        if (this.connectionState == 30) {
        	trafficCounter.updateWifiTrafficCounter();
    	 	flushRecordBuilder();
    	}
        
        schedulePeriodicUsage();
	}
    
    /**
     * START fills the session; a successful start waits for later actions, a failed one is stored
     * at once as a finished record. UPDATE refreshes the cached last record; END appends the
     * session to the stored VPN records.
     */
    private void onVpnActionEvent(VpnActionEvent event) {
        
        switch (event.actionType) {
        case START:
            vpnSessionRecord.startTime = System.currentTimeMillis();
            VpnInfo vpnInfo = event.vpnInfo;
            if (vpnInfo != null) {
                vpnSessionRecord.host = vpnInfo.getHost();
                vpnSessionRecord.vpnName = vpnInfo.getVpnName();
                vpnSessionRecord.provider = vpnInfo.getProvider();
                // The source name is lowercased with the default locale.
                vpnSessionRecord.vpnSource = vpnInfo.getVpnSource().toString().toLowerCase();
            }
            vpnSessionRecord.connectionSuccess = event.connectionSuccess;
            vpnSessionRecord.failureReason = StringUtils.isNullOrEmpty(event.failureReason) ? "" : event.failureReason;
            if (event.connectionSuccess)
                return;
            flushVpnSession();
            break;
        case UPDATE:
        case END:
            vpnSessionRecord.duration = event.duration;
            vpnSessionRecord.bytesTx = event.bytesTx;
            vpnSessionRecord.bytesRx = event.bytesRx;
            if (event.actionType == OMVpnActionEvent.ActionType.END) {
                flushVpnSession();
            } else {
                saveVpnRecordToCache();
            }
            break;
        default:
            break;
        }
    }

	/**
	 * For WiFi flows, we append cellular records to the session.
	 * For No Connection we should look the last cached records file.
	 */
	private List<CellUsageRecord> collectUsageRecords() {
		// Returns the stored cell records with the last record appended, only the last record, or
		// null when neither exists. lastUploadTime is reset only when stored records exist, and
		// the callers clear the preferences themselves.
		List<CellUsageRecord> result = null;
		
	    CellUsageRecord recentCellRecord;
		List<CellUsageRecord> cellUsageRecords = DemeterPrefs.loadCellRecords(context);
		recentCellRecord = DemeterPrefs.loadLastCellRecord(context);
		
		if (cellUsageRecords != null) {
			if (recentCellRecord != null)
				cellUsageRecords.add(recentCellRecord);
			result = cellUsageRecords;
			lastUploadTime = System.currentTimeMillis(); // reset counter
		} else {
			if (recentCellRecord != null) {
			    result = new ArrayList<CellUsageRecord>();
				result.add(recentCellRecord);
			}
		}
		
		return result;
	}

	/**
	 * For WiFi flows, we append vpn records to the session.
	 * For No Connection we should look the last cached records file.
     */
    private List<VpnRecord> collectVpnRecords()
    {
        // Returns the stored records with the cached last record appended when one exists,
        // creating the list if needed; null when both are absent.
        List<VpnRecord> result = null;
        List<VpnRecord> vpnRecords = DemeterPrefs.loadVpnRecords(context);
        VpnRecord lastVpnRecord = DemeterPrefs.loadLastVpnRecord(context);
        if (vpnRecords != null && lastVpnRecord == null)
            result = vpnRecords;
        else if (vpnRecords == null && lastVpnRecord == null)
            result = vpnRecords;
        else {
            if (vpnRecords == null)
                vpnRecords = new ArrayList<VpnRecord>();
            vpnRecords.add(lastVpnRecord);
            result = vpnRecords;
        }
        return result;
    }

	/**
	 * Gathers identity, locale, OS release, config profile, operators, hardware and active
	 * preference profile into a DeviceInfo and builds it through the shared deviceBuilder.
	 */
	private DeviceRecord buildDeviceRecord() {
		String devId = DeviceIdentity.getSecuredDeviceId(this.context);
		String locale = Locale.getDefault().toString();
		String androidversion = DeviceIdentity.getAndroidRelease();
		ConfigManager configMgr = ConfigManager.getInstance(context);
		String profileID = configMgr.getProfileID();
		String profileV = configMgr.getProfileVersion();
		// An empty or missing version gives "V0", otherwise "V" followed by the version, e.g. "12"
		// gives "V12".
		String profileVersion  = StringUtils.isNullOrEmpty(profileV) ? "V0" : String.format("V%1s", profileV);

		TelephonyManager manager = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		String networkProvider = null;
		String simOperatorName = null;
		
		// Without a telephony service both operator fields stay null.
		if (manager != null) {
			networkProvider = manager.getNetworkOperatorName();
			simOperatorName = manager.getSimOperator();
		}
		
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.deviceId = devId;
		deviceInfo.productName = productName;
		deviceInfo.productVersion = productVersion;
		deviceInfo.locale = locale;
		deviceInfo.androidVersion = androidversion;
		deviceInfo.profileId = profileID;
		deviceInfo.profileVersion = profileVersion;
		deviceInfo.networkOperator = networkProvider;
		deviceInfo.simOperator = simOperatorName;
		deviceInfo.manufacturer = Build.MANUFACTURER;
		deviceInfo.model = Build.MODEL;
		deviceInfo.smcVersion = "1.7.1.141";
		deviceInfo.packageName = packageName;
		
		// A missing manager or no active profile leaves the active-profile fields unset; the cast
		// expects the active config to be a PreferenceProfile.
		try {
			PreferenceProfileManager mgr = SolleVel.getSMCPreferenceProfileManager();
			if (mgr != null) {				
				SmartConnectConfig activeProfile = mgr.getActive();
				if (activeProfile != null) {
					deviceInfo.activeProfileId = activeProfile.getID();
					deviceInfo.activeProfileName = activeProfile.getName();
					deviceInfo.activeProfileType = ((PreferenceProfile) activeProfile).getStrType();
				}
			}
		} catch (SmcException se) {
			Logger2.error(LOG_TAG, "SMCException:", se.getMessage());
		}
		
		return RecordHelper.buildDeviceRecord(deviceBuilder, deviceInfo);
	}

	/**
	 * Changes the location object created in initialize, so it can only run after initialize.
	 */
	public void setLastKnownLocation(double latitude, double longitude) {
		lastKnownLocation.setLatitude(latitude);
    	lastKnownLocation.setLongitude(longitude);
	}
	
    /**
     * Writes the session snapshot a previous connection left in DemeterPrefs as a final session
     * file, with the pending cell and VPN records merged in, then clears all those preferences.
     * With no stored session nothing is written or cleared.
     */
    private void saveConnectedRecords() {
    	
		List<CellUsageRecord> cellRecords = collectUsageRecords();
		List<VpnRecord> vpnRecords = collectVpnRecords();
    	SessionRecord sessionRecord = DemeterPrefs.loadSession(context, cellRecords, vpnRecords);
    	if (sessionRecord != null) {
    		DemeterPrefs.clearCellRecords(context);
    		DemeterPrefs.clearLastCellRecord(context);
    		DemeterPrefs.clearLastVpnRecord(context);
            DemeterPrefs.clearVpnRecords(context);
            DemeterPrefs.clearSession(context);
    		String encodedRecords = sessionRecord.toEncoded(sessionType);
    		recordFileWriter.createRecordFile(context, sessionType, encodedRecords, null);			
    	}
    }

    /**
     * Lists of ten or fewer are never measured; larger ones are serialised to JSON and their UTF-8
     * length compared with maxRecordBytes. If encoding fails, len keeps maxRecordBytes + 1 and the
     * list counts as too large.
     */
    private boolean isScanListTooLarge(List<ScanRecord> records) {
    	if (records.size() > 10) {    		
    		JSONArray serialisedRecords = new JSONArray();
    		
    		for (int i = 0; i < records.size(); i++) {
    			ScanRecord currentRecord = records.get(i);
    			serialisedRecords.put(currentRecord.getJSONObject());
    		}

    		String encoded = serialisedRecords.toString();
    		int len = maxRecordBytes + 1;

    		if (encoded != null){
    			try {
    				len = encoded.getBytes("UTF-8").length;
    			} catch (UnsupportedEncodingException e) {
    				Logger2.error(LOG_TAG, "UnsupportedEncodingException:", e.getMessage());
    			}
    		} else {
    			len = 0;
    		}

    		if (len > maxRecordBytes)
    			return true;
    	}
    		    		
    	return false;
    }
        
    /**
     * A Themis-defined network with any other source type returns -1, even when it is also a
     * directory network.
     */
    private int getNetworkType(WifiNetwork network) {
    	int result = -1;
    	if (network.isThemisDefinedNetwork()) {
    		ThemisApResponse.SourceType type = network.getThemisDataSource();
    		if (type == ThemisApResponse.SourceType.DNS || type == ThemisApResponse.SourceType.REST)
    			result = 0; // DNS
    		else if (type == ThemisApResponse.SourceType.CACHE)
    			result = 1; // cache
    	} else if (network.isDirectoryNetwork())
    		result = 2; // directory
		return result;
	}

	/**
	 * Folds the cached networks into scanRecords first, then writes an active record with copies
	 * of the pending scan and speed records. The pending lists are cleared even when RecordHelper
	 * returns null and nothing is written.
	 */
	private void createActiveRecord(CompositeAccumulator accumulator,
	    String sessionId, WifiNetwork network)
	{
	    Logger2.verbose(LOG_TAG, "createActiveRecord");
	    flushCachedNetworks();

	    sessionRecord.sessionId = sessionId;
	    sessionRecord.themisSource = getNetworkType(network);
	    records.activeStartRecord = RecordHelper.buildActiveStartRecord(sessionRecord);
	    records.scanRecords = new ArrayList<ScanRecord>(scanRecords);
	    records.speedRecords = new ArrayList<SpeedRecord>(speedRecords);
	    records.geoRecord = geoRecord;
	    records.endTime = RecordUtil.getConnectionEndTime(accumulator);

	    ActiveRecord activeRecord = RecordHelper.buildActiveRecord(records);
	    if (activeRecord != null)
	    {
	        String encodedRecords = activeRecord.toEncoded(activeType);
	        recordFileWriter.createRecordFile(context, activeType, encodedRecords, sessionId);
	    }

	    scanRecords.clear();
	    speedRecords.clear();
	}

	/**
	 * Each access point gets the network's SSID with its own BSSID, frequency as a string and
	 * signal level.
	 */
	private void addHopOnAccessPoints(WifiNetwork network)
	{
	    List<WifiNetwork.AccessPoint> accessPointList = network.getHopOnAccessPointList();
	    for (WifiNetwork.AccessPoint accessPoint : accessPointList)
	    {
	        AccessPointRecord.Builder builder = new AccessPointRecord.Builder();
	        builder.addSSID(network.getSSID());
	        builder.addBSSID(accessPoint.getBssid());
	        builder.addFrequency(Double.toString(accessPoint.getFrequency()));
	        builder.addSignalStrength(accessPoint.getSignalLevel());
            apRecords.add(builder.build());
	    }

	}

	/**
	 * Begins session recording: new builder, Wi-Fi counter snapshot, state 30, then a first
	 * snapshot saved to DemeterPrefs. saveConnectedRecords can write that snapshot later if no
	 * DISCONNECTED or RE_LOGIN flush clears it first.
	 */
	private void startUsageRecord(WifiNetwork network, CompositeAccumulator accumulator, String sessionId)
	{
	    recordBuilder = (SessionRecord.Builder) RecordFactory.createBuilder(RecordFactory.SESSION);
	    trafficCounter.updateWifiTrafficCounter();
	    connectionState = 30;

	    long connEndTime = RecordUtil.getConnectionEndTime(accumulator);
	    NetworkRecord networkRecord = RecordHelper.buildNetworkRecord(network, accumulator);
	    // The session starts at the connection end time; the end stamp is set to now here and
	    // again on every snapshot.
	    recordBuilder.addStartTimeStamp(connEndTime);
	    recordBuilder.addNetworkRecord(networkRecord);
	    recordBuilder.addBaseSessionId(sessionId);
	    recordBuilder.addDeviceRecord(deviceRecord);
	    recordBuilder.addGeoRecord(geoRecord);
	    long timeStamp = System.currentTimeMillis();
	    recordBuilder.addEndTimeStamp(timeStamp);
	    recordBuilder.addScanRecords(scanRecords)
	        .addWiFiUsageRecord(RecordHelper.buildWifiUsageRecord(trafficCounter))
	        .addEndTimeStamp(timeStamp);
	    SessionRecord record = recordBuilder.build();
	    if (record != null)
	        DemeterPrefs.saveSession(context, record);
	}

	/**
	 * Same as createActiveRecord but for a probe's separate RecordSet, whose session, times and
	 * stages were already filled by the caller.
	 */
	private void createProbeActiveRecord(RecordSet record, String sessionId) {
		Logger2.verbose(LOG_TAG, "createActiveRecord for Probe");
		flushCachedNetworks();
		record.scanRecords = new ArrayList<ScanRecord>(scanRecords);
		record.speedRecords = new ArrayList<SpeedRecord>(speedRecords);
		record.geoRecord = geoRecord;
		ActiveRecord activeRecord = RecordHelper.buildActiveRecord(record);
		if (activeRecord != null) {
			String encodedRecords = activeRecord.toEncoded(activeType);
			recordFileWriter.createRecordFile(context, activeType, encodedRecords, sessionId);			
		}
		scanRecords.clear();
		speedRecords.clear();
	}
	
	/**
	 * Periodic snapshot: adds the pending speed and scan lists without clearing them and the
	 * pending rating without consuming it, then saves the session to DemeterPrefs. Returns at once
	 * when no session is recording.
	 */
	private void flushRecordBuilder() {
		if (recordBuilder == null)
			return;
		long timeStamp = System.currentTimeMillis();
		recordBuilder.addEndTimeStamp(timeStamp);
		recordBuilder.addSpeedRecords(speedRecords);
		recordBuilder
			.addScanRecords(scanRecords)
			.addWiFiUsageRecord(RecordHelper.buildWifiUsageRecord(trafficCounter))
			.addEndTimeStamp(timeStamp);
		
		if (pendingRating != null) 
			recordBuilder.addRating(pendingRating.rating);				
		
		recordBuilder.addDeviceRecord(deviceRecord);
		recordBuilder.addGeoRecord(geoRecord);			
		SessionRecord record = recordBuilder.build();
		if (record != null) 
			DemeterPrefs.saveSession(context, record);
	}
	
	/**
	 * Stores the cellular traffic and marks mobile data down when a Wi-Fi link starts while mobile
	 * data was connected.
	 */
	private void flushUsageRecordIfMobile() {
		if (mdsConnected) {
			flushCellTraffic();
			mdsConnected = false;
		}
	}
	
	/**
	 * Final session write on disconnect or re-login; recordBuilder must be non-null. The rating is
	 * consumed (-1 if none), pending lists are copied in and cleared, and stored cell and VPN
	 * records are attached and cleared. The stored snapshot is removed before the file is written.
	 */
	private void flushUsageRecord(CompositeAccumulator accumulator, String sessionId) {
		
		long endTime = RecordUtil.getDisconnectEndTime(accumulator);
		int score = pendingRating != null ? pendingRating.rating : -1;
		pendingRating = null; 
		  
		flushCachedNetworks();	// flush the last set of observed networks
		
		recordBuilder.addRating(score).
		addScanRecords(new ArrayList<ScanRecord>(scanRecords)).
		addWiFiUsageRecord(RecordHelper.buildWifiUsageRecord(trafficCounter)).
		addSpeedRecords(new ArrayList<SpeedRecord>(speedRecords)).
		addAPRecords(new ArrayList<AccessPointRecord>(apRecords)).
		addEndTimeStamp(endTime);

		speedRecords.clear();
		scanRecords.clear();
		apRecords.clear();
		
		List<CellUsageRecord> cellRecords = collectUsageRecords();
		if (cellRecords != null && cellRecords.size() > 0)
		{
			recordBuilder.addCellUsageRecord(cellRecords);
			DemeterPrefs.clearCellRecords(context);
			DemeterPrefs.clearLastCellRecord(context);
		}
		
		// Only stored VPN records are added here; a cached last VPN record is not included, unlike
		// in collectVpnRecords.
		List<VpnRecord> vpnRecords = DemeterPrefs.loadVpnRecords(context);
		if (vpnRecords != null && vpnRecords.size() > 0)
		{
		    recordBuilder.addVpnRecord(vpnRecords);
		    DemeterPrefs.clearVpnRecords(context);
		}

		recordBuilder.addDeviceRecord(deviceRecord);
		recordBuilder.addGeoRecord(geoRecord);					

		// Clearing the snapshot stops saveConnectedRecords from writing this session again at the
		// next link.
		DemeterPrefs.clearSession(context);
		SessionRecord record = recordBuilder.build();
		if (record != null)
		{
			String encoded = record.toEncoded(sessionType);
			recordFileWriter.createRecordFile(context, sessionType, encoded, sessionId);
		}
	}
	
	/**
	 * Turns the last perceptron network list into one scan record with the current geo, mobile and
	 * activity data; the list is copied before building and cleared after.
	 */
	private void flushCachedNetworks() {
		if (cachedNetworks.isEmpty()) {
            Logger2.info(LOG_TAG, "CachedWifiNetworks list is empty");
			return;
		}
		
		ScanListRecord scanList = RecordHelper.buildScanListRecord(RecordHelper.buildNetworkRecordList(new ArrayList<WifiNetwork>(cachedNetworks)));
		mobileRecord = mobileRecordProvider.getMobileRecord();
		
		ScanRecord r = RecordHelper.buildScanRecord(scanList, geoRecord, mobileRecord, activityRecord);
		if (scanRecords != null) 
			scanRecords.add(r);
		
		cachedNetworks.clear();
	}
	
	/**
	 * Writes an inactive record when scans are pending, or when flushing at a connection start
	 * with stored cell records present. Rating, device, speed, usage and VPN data are added; scan
	 * and speed lists are cleared before the usage records are added.
	 */
	private void saveInactiveRecord(String sessionId, boolean flushedToLastCacheRecord) {
		
		List<CellUsageRecord> records = DemeterPrefs.loadCellRecords(context);
		
		// e.g. no pending scans and flushedToLastCacheRecord false: nothing is written even if
		// cell records are stored.
		if (!scanRecords.isEmpty() || (flushedToLastCacheRecord && records != null && records.size() > 0)) {
			
			InActiveRecord.Builder builder = (InActiveRecord.Builder) RecordFactory.createBuilder(RecordFactory.INACTIVE);
			
			if (!scanRecords.isEmpty())
				builder.addScanRecords(new ArrayList<ScanRecord>(scanRecords));
			
			addRatingRecord(builder);
			
			builder.addDeviceRecord(deviceRecord);
			
			addInactiveSpeedRecords(builder, speedRecords);
			
			clearScanRecords();
			speedRecords.clear();

			// When not flushing, cell records are added only if lastUploadTime is zero or more
			// than four hours old.
			addUsageRecords(builder, flushedToLastCacheRecord, records);

			addVpnRecords(builder);
			
			InActiveRecord record = builder.build();
			String encodedRecord = record.toEncoded(inactiveType);
			recordFileWriter.createRecordFile(context, inactiveType, encodedRecord, sessionId);
		}
	}

    private void addVpnRecords(InActiveRecord.Builder builder)
    {
        List<VpnRecord> vpnRecords = DemeterPrefs.loadVpnRecords(context);
        if (vpnRecords != null && vpnRecords.size() > 0)
        {
            builder.addVpnRecords(vpnRecords);
            DemeterPrefs.clearVpnRecords(context);
        }
    }
	
	/**
	 * In-memory results come first, then those cached while only mobile data was up; the cache is
	 * cleared once read.
	 */
	private void addInactiveSpeedRecords(InActiveRecord.Builder builder, List<SpeedRecord> speedRecords) {
		
		List<SpeedRecord> allSpeedRecords = new ArrayList<SpeedRecord>();
		
		if (speedRecords != null && speedRecords.size() > 0)
			allSpeedRecords = new ArrayList<SpeedRecord>(speedRecords);
		
		List<SpeedRecord> cachedSpeedRecords = DemeterPrefs.loadInactiveSpeedRecords(context);
		if (cachedSpeedRecords != null && cachedSpeedRecords.size() > 0) {
			allSpeedRecords.addAll(cachedSpeedRecords);
			/**
			 * For InActive flows should clear the speed records cached
			 */
			DemeterPrefs.clearInactiveSpeedRecords(context);
		}
		
			
		if (allSpeedRecords != null && allSpeedRecords.size() > 0)
			builder.addSpeedRecords(allSpeedRecords);
	}	

	/**
	 * Does nothing when records is null, even if a last cell record exists; the last record is
	 * appended but its own slot in DemeterPrefs is not cleared here.
	 */
	private void addUsageRecords(InActiveRecord.Builder builder, boolean flush, List<CellUsageRecord> records) {
		if (flush || isUsageRefreshDue()) {
			if (records != null) {
			    CellUsageRecord recentCellRecord = DemeterPrefs.loadLastCellRecord(context);
			    if (recentCellRecord != null) 
			    	records.add(recentCellRecord);
			    builder.addUsageRecords(records); 
			    DemeterPrefs.clearCellRecords(context);
			    lastUploadTime = System.currentTimeMillis();
			}
	    }
	}
	
	/**
	 * A stored rating of -1 means none, and nothing is added or cleared.
	 */
	private void addRatingRecord(InActiveRecord.Builder builder) {
		/**
		 * If in Inactive state, we should load the cellular rating from the
		 * Cache (saved during last cellular WiFi association or a rating event is
		 * received for mobile after the previous WiFi disconnection.
		 */
		int score = DemeterPrefs.loadInactiveCellularRating(context);
		if (score != -1) {
			builder.addRating(score);
			DemeterPrefs.clearInactiveCellularRating(context);
		}
	}
	
	private void clearScanRecords() {
		if (scanRecords != null && scanRecords.size() > 0) 
			scanRecords.clear();
	}
	
	/**
	 * Moves the current cellular counters into the stored cell-record list, empties the
	 * last-record slot and resets the counter so the next interval starts from zero.
	 */
	private void flushCellTraffic() {
        trafficCounter.updateCellTrafficCounter();
        CellUsageRecord lastCellUsageRecord = RecordHelper.buildCellUsageRecord(context, trafficCounter);
        DemeterPrefs.appendCellRecord(this.context, lastCellUsageRecord);
        DemeterPrefs.clearLastCellRecord(context);
        
        trafficCounter.resetCellCounter();
	}
	
	/**
	 * Only a session with a host or a name is stored; the session object is then replaced, so an
	 * immediate second call does nothing.
	 */
	private void flushVpnSession()
	{
	    if (!(StringUtils.isNullOrEmpty(vpnSessionRecord.host) && StringUtils.isNullOrEmpty(vpnSessionRecord.vpnName)))
	    {
	        DemeterPrefs.clearLastVpnRecord(context);
	        vpnSessionRecord.endTime = System.currentTimeMillis();
	        VpnRecord vpnRecord = RecordHelper.buildVpnRecord(vpnSessionRecord);
	        DemeterPrefs.appendVpnRecord(vpnRecord, this.context);
	        vpnSessionRecord = new VpnSessionDetails();
	    }
	}

    /**
     * Needs both a name and a host, unlike flushVpnSession, which needs either one; the session
     * object is kept for later actions.
     */
    private void saveVpnRecordToCache()
    {
        if (!(StringUtils.isNullOrEmpty(vpnSessionRecord.vpnName) || StringUtils.isNullOrEmpty(vpnSessionRecord.host)))
        {
            vpnSessionRecord.endTime = System.currentTimeMillis();
            VpnRecord vpnRecord = RecordHelper.buildVpnRecord(vpnSessionRecord);
            DemeterPrefs.saveLastVpnRecord(vpnRecord, this.context);
        }
    }

	/**
	 * 300000 ms is five minutes; each tick schedules the next one.
	 */
	private void schedulePeriodicUsage() {
		postDelayedEvent(new UsageCounterEvent(), 300000L);
	}
	
	private void requestLocationUpdate() {
		// The force flag makes the request ask for a new fix rather than accept a cached one.
		OMLocationRequestEvent locationRequest = new OMLocationRequestEvent(0, 0, true);
		locationRequest.setForceUpdate(true); // we want to be sure that a fresh location is always obtained to be logged into demeter record.
		EventCenter.getInstance().broadcast(locationRequest);
	}

	/**
	 * Common handler for Perceptron events.
	 */
	private void handleEventType(EventType eventType, List<WifiNetwork> networks, String sessionId) {
    	// RESTART folds the previous list into scan records before this event's list is cached,
    	// and while disconnected writes an inactive record once the pending scans exceed the size
    	// limit. STOP folds this event's list at once and, while disconnected, always writes an
    	// inactive record. Other types only replace the cached list.
    	if (eventType == null) {
			Logger2.error(LOG_TAG, "event type cannot be null");
    		return;
    	}
    	if (eventType == EventType.RESTART) {
    		flushCachedNetworks();
			// in the inactive state, if the file is too large, write out all the networks so far
    		if (this.connectionState == 14) {
    			if (isScanListTooLarge(scanRecords))
    				saveInactiveRecord(sessionId, false);
    		}
    	}

    	// The list reference itself is kept, not a copy; flushCachedNetworks copies it when
    	// building.
    	cachedNetworks = networks;	// cache the set of networks received with these events
 
		if (eventType == EventType.STOP) {
			flushCachedNetworks();
			if (this.connectionState == 14)
				saveInactiveRecord(sessionId, false);
		}
    }
	
	@Override
	protected void onEvent(Event event) {
		// Dispatches by event class to the matching handler; unrecognised Event types are ignored.
		if (event != null) {
			try {
				Logger2.verbose(LOG_TAG, "onEvent:", event.getName());
				if (event instanceof ConnectionStatusEvent) 
					onConnectionEvent((ConnectionStatusEvent)event);
				else if (event instanceof LocationEvent) 
					onLocationEvent((LocationEvent)event);
				else if (event instanceof LocaleEvent) 
					onLocaleEvent((LocaleEvent)event);
				else if (event instanceof ProvisionEvent) 
					onProvisionEvent((ProvisionEvent)event);
				else if (event instanceof SpeedTestEvent)
					onSpeedTestEvent((SpeedTestEvent)event);
				else if (event instanceof UsageCounterEvent)
					onUsageCounterEvent((UsageCounterEvent) event);
				else if (event instanceof VpnActionEvent)
				    onVpnActionEvent((VpnActionEvent) event);
				else if (event instanceof PerceptronEvent)
					flushOnPerceptron((PerceptronEvent)event);

			} catch (Exception e) {
				// we don't want to cause the application to crash
				Logger2.error(LOG_TAG, "Exception:", e.getMessage());
				Logger2.error(LOG_TAG, Logger2.getStackTraceString(e));
			}
		}
	} 
		
    /**
     * Starts an upload only when shouldUpload allows and no earlier upload thread is alive. The
     * upload time is stored before uploading, so the hour wait applies even if the upload fails.
     */
    private void startUploadThread() {
    	if (shouldUpload()) {
    		if (uploadThread == null || !uploadThread.isAlive()) {
    			uploadThread = new NamedThread(new Runnable() {
    				@Override
    				public void run() {
    					ClientSettings.getInstance(context).setLastDemeterUploadTime(System.currentTimeMillis());
    					uploader.upload("Demeter", "Queued/Records");
    				}
    			}, "OM.demeter.uploadThread");
			
    			uploadThread.start();	// kick off the upload
    			Logger2.info(LOG_TAG, "uploadRecords");			
    		}
    	} 
	}
	
	/**
	 * Activation state 2 allows an upload on every call; otherwise more than 3600000 ms (one hour)
	 * must have passed since the stored upload time, e.g. 59 minutes returns false.
	 */
	private boolean shouldUpload() {
	    if (ClientSettings.getInstance(context).getAppActivatedState() == 2) {
            return true;
        }
		 long lastDemeterUploadTime = ClientSettings.getInstance(context).getLastDemeterUploadTime();
	     long interval = System.currentTimeMillis() - lastDemeterUploadTime;
	     return (interval > (60 * 60 * 1000));
	}
	
	/**
	 * Carries the scan list, session id and event type that handleEventType needs.
	 */
	private class PerceptronEvent extends Event {
		private final List<WifiNetwork> networkList;
		private final String sessionId;
		private final EventType eventType;
		private final int noConnectReason;

		public PerceptronEvent(List<WifiNetwork> networks, String sessionId, EventType eventType, int noConnectReason) {
			super("DemeterPerceptronEvent");
            networkList = networks;
            this.sessionId = sessionId;
            this.eventType = eventType;
            this.noConnectReason = noConnectReason;
		}	
	}

	/**
	 * 14400000 ms is four hours; a lastUploadTime of zero means no reset has happened yet, so a
	 * refresh is due.
	 */
	private boolean isUsageRefreshDue() {
		return (lastUploadTime == 0 || (System.currentTimeMillis() - lastUploadTime) > 14400000L);
	}
	
}
