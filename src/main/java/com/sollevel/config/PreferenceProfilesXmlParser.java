/*
 * Turns a PreferenceProfiles XML document into PreferenceProfile objects and passes them to a
 * ProfileCallback as the pull parser reports each tag. Start tags mostly read attributes, while
 * end tags read element text through the inherited getText and apply it to currentProfile, the
 * profile under construction. Values that span several elements, such as QoE thresholds and active
 * interface monitoring settings, are staged in fields between a start tag and its end tag and then
 * combined into one object. When a PreferenceProfile closes, a copy goes to addPreferenceProfile,
 * and when PreferenceProfiles closes, the default profile id and allowModify flag go to the
 * callback. A profile missing a required attribute leaves currentProfile null, and its nested
 * elements are skipped.
 */
package com.sollevel.config;

import com.fendatro.smartconnect.AimConfig;
import com.fendatro.smartconnect.SMCQoEParams;
import com.sollevel.device.Logger2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceProfilesXmlParser extends BaseXmlParser{
	
    /**
     * Log tag. The element and attribute names below are assigned once in the constructor and used
     * both for attribute lookups and to build the path arrays.
     */
    private final String TAG;
    private final String PREFERENCE_PROFILES;
    private final String PREFERENCE_PROFILE;
    private final String BLACKLIST_PERIOD;
    private final String BLACKLIST_QOE_TOO_LOW_PERIOD;
    private final String DEFAULT_CONNECT_LAG_TIME;
    private final String DEFAULT_CONNECT_RSSI_THRESHOLD;
    private final String DEFAULT_QOE_THRESHOLD;
    private final String QOE;
    private final String LATENCY;
    private final String PACKET_LOSS;
    private final String DOWNLOAD_SPEED;
    private final String UPLOAD_SPEED;
    private final String DEFAULT_DISCONNECT_RSSI_THRESHOLD;
    private final String DEFAULT_RSSI_DISCONNECT_LAG_TIME;
    private final String MAX_UPDATE_INTERVAL;
    private final String QOE_CHECK_INTERVAL;
    private final String WIFI_INTERVAL;
    private final String CELLULAR_INTERVAL;
    private final String WIFI;
    private final String CELLULAR;
    private final String RECONNECTION_TIMEOUT;
    private final String UPDATE_INTERVAL;
    private final String MOTION_TRACKING;
    private final String WIFI_POI;
    private final String GEO_FENCE_RADIUS;
    private final String MAX_GEO_FENCES;
    private final String ACTIVE_INTERFACE_MONITORING;
    private final String OUT_BYTES_THRESHOLD;
    private final String IN_BYTES_THRESHOLD;
    private final String MIN_CONNECT_RANKING;
    private final String ATTR_ID;
    private final String ATTR_NAME;
    private final String ATTR_VERSION;
    private final String ATTR_DESCRIPTION;
    private final String ATTR_ENABLED;
    private final String ATTR_MEDIA;
    private final String ATTR_TYPE;
    private final String ATTR_FREQUENCY;
    private final String ATTR_DEFAULT;
    private final String MEDIA_WIFI;
    private final String MEDIA_CELLULAR;
    private final String ATTR_CACHE;
    private final String ATTR_CELLULAR_LATENCY_PERCENTAGE;
    private final String ATTR_PERFORM_ON_BEARER_CHANGE;
    private final String ATTR_ALLOW_MODIFY;
    private final String ATTR_FLAG; //flag attribute
    /**
     * Each path array lists element names from the root PreferenceProfiles element down to the
     * element it matches, and is tested with isCurrentPath on each event.
     */
    private final String[] profilesPath;
    private final String[] profilePath;
    private final String[] blacklistPeriodPath;
    private final String[] blacklistQoETooLowPeriodPath;
    private final String[] connectLagTimePath;
    private final String[] connectRssiThresholdPath;
    private final String[] minConnectRankingPath;
    private final String[] qoePath;
    private final String[] latencyPath;
    private final String[] packetLossPath;
    private final String[] downloadSpeedPath;
    private final String[] uploadSpeedPath;
    private final String[] disconnectRssiThresholdPath;
    private final String[] rssiDisconnectLagTimePath;
    private final String[] maxUpdateIntervalPath;
    private final String[] wifiIntervalPath;
    private final String[] cellularIntervalPath;
    private final String[] reconnectionTimeoutPath;
    private final String[] updateIntervalPath;
    private final String[] motionTrackingPath;
    private final String[] wifiPoiPath;
    private final String[] geoFenceRadiusPath;
    private final String[] maxGeoFencesPath;
    private final String[] aimPath;
    private final String[] aimWifiPath;
    private final String[] aimWifiOutBytesPath;
    private final String[] aimWifiInBytesPath;
    private final String[] aimCellularPath;
    private final String[] aimCellularOutBytesPath;
    private final String[] aimCellularInBytesPath;
    /**
     * Receives each finished profile and, when the root element closes, the default profile id and
     * allowModify flag.
     */
    private ProfileCallback callback;
    /**
     * Read from the default attribute of PreferenceProfiles on its start tag and held until its
     * end tag; null if the attribute is absent.
     */
    private String defaultProfileId;
    /**
     * The media attribute of the open QoE element; at QoE close it decides whether the staged
     * thresholds become the WiFi or the Cellular parameters.
     */
    private String qoeMedia;
    private boolean allowModify;
    /**
     * QoE thresholds staged from the Latency, PacketLoss, DownloadSpeed and UploadSpeed text. They
     * are not reset between QoE elements, so a QoE element that omits a child uses the value from
     * the previous one, or 0 if none was read.
     */
    private int qoeLatency;
    private int qoePacketLoss;
    private int qoeDownloadSpeed;
    private int qoeUploadSpeed;
    /**
     * Enabled flag of the open WiFi or Cellular element under ActiveInterfaceMonitoring, read at
     * its start tag and consumed when that element closes.
     */
    private boolean aimEnabled;
    private int aimOutBytesThreshold;
    private int aimInBytesThreshold;
    
    /**
     * The profile being built between a PreferenceProfile start and end tag; null outside a
     * profile and throughout a profile rejected for missing attributes.
     */
    PreferenceProfile currentProfile = null;
    
    // The callback is notified when a profile has been parsed
    public PreferenceProfilesXmlParser(ProfileCallback callback)
    {
        super();
        
        // Each string must match the name used in the XML; attribute lookups pass no namespace, so
        // attributes must be unprefixed.
        TAG = "PreferenceProfilesXml";
        PREFERENCE_PROFILES = "PreferenceProfiles";
        PREFERENCE_PROFILE = "PreferenceProfile";
        BLACKLIST_PERIOD = "BlacklistPeriod";
        BLACKLIST_QOE_TOO_LOW_PERIOD = "BlacklistQoETooLowPeriod";
        DEFAULT_CONNECT_LAG_TIME = "DefaultConnectLagTime";
        DEFAULT_CONNECT_RSSI_THRESHOLD = "DefaultConnectRSSIThreshold";
        QOE = "QoE";
        DEFAULT_QOE_THRESHOLD = "DefaultQoEThreshold"; 
        //its QoE element could contain Latency, PacketLoss, DownloadSpeed & UploadSpeed
        LATENCY = "Latency";
        PACKET_LOSS = "PacketLoss";
        DOWNLOAD_SPEED = "DownloadSpeed";
        UPLOAD_SPEED = "UploadSpeed";
        DEFAULT_DISCONNECT_RSSI_THRESHOLD = "DefaultDisconnectRSSIThreshold";
        DEFAULT_RSSI_DISCONNECT_LAG_TIME = "DefaultRSSIDisconnectLagTime";
        MAX_UPDATE_INTERVAL = "MaxUpdateInterval";
        WIFI_INTERVAL = "WiFiInterval";
        CELLULAR_INTERVAL = "CellularInterval";
        QOE_CHECK_INTERVAL = "QoECheckInterval";  //could contain WiFiInterval and CellularInterval
        RECONNECTION_TIMEOUT = "ReconnectionTimeout";
        UPDATE_INTERVAL = "UpdateInterval";
        MOTION_TRACKING = "MotionTracking";
        WIFI_POI = "WiFiPOI";
        GEO_FENCE_RADIUS = "GeoFenceRadius";
        MAX_GEO_FENCES = "MaxGeoFences";
        CELLULAR = "Cellular";
        WIFI = "WiFi";
        ACTIVE_INTERFACE_MONITORING = "ActiveInterfaceMonitoring"; // also contains WiFi and Cellular
        OUT_BYTES_THRESHOLD = "OutBytesThreshold";
        IN_BYTES_THRESHOLD = "InBytesThreshold";
        MIN_CONNECT_RANKING = "MinConnectRanking";
        
        ATTR_ID = "id";
        ATTR_NAME = "name";
        ATTR_VERSION = "version";
        ATTR_DESCRIPTION = "description";
        ATTR_ENABLED = "enabled";
        ATTR_MEDIA = "media";
        ATTR_TYPE = "type";
        ATTR_FREQUENCY = "frequency";
        ATTR_DEFAULT = "default";
        MEDIA_WIFI = "wifi";
        MEDIA_CELLULAR = "cellular";
        ATTR_CACHE = "cache";
        ATTR_CELLULAR_LATENCY_PERCENTAGE = "CellularLatencyPercentage";
        ATTR_PERFORM_ON_BEARER_CHANGE = "performOnBearerChange";
        ATTR_ALLOW_MODIFY = "allowModify";
        ATTR_FLAG = "flag";
        
        // For example, latencyPath matches the Latency element reached through PreferenceProfiles,
        // PreferenceProfile, DefaultQoEThreshold and QoE, in that order.
        profilesPath = new String[] { PREFERENCE_PROFILES };
        profilePath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE };
        blacklistPeriodPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, BLACKLIST_PERIOD };
        blacklistQoETooLowPeriodPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, BLACKLIST_QOE_TOO_LOW_PERIOD };
        connectLagTimePath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_CONNECT_LAG_TIME };
        connectRssiThresholdPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_CONNECT_RSSI_THRESHOLD };
        minConnectRankingPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, MIN_CONNECT_RANKING };
        qoePath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE };
        latencyPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE, LATENCY };
        packetLossPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE, PACKET_LOSS };
        downloadSpeedPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE, DOWNLOAD_SPEED };
        uploadSpeedPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE, UPLOAD_SPEED };
        disconnectRssiThresholdPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_DISCONNECT_RSSI_THRESHOLD };
        rssiDisconnectLagTimePath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_RSSI_DISCONNECT_LAG_TIME };
        maxUpdateIntervalPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, MAX_UPDATE_INTERVAL };
        wifiIntervalPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, QOE_CHECK_INTERVAL, WIFI_INTERVAL };
        cellularIntervalPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, QOE_CHECK_INTERVAL, CELLULAR_INTERVAL };
        reconnectionTimeoutPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, RECONNECTION_TIMEOUT };
        updateIntervalPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, UPDATE_INTERVAL };
        motionTrackingPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, MOTION_TRACKING };
        wifiPoiPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, WIFI_POI };
        geoFenceRadiusPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, WIFI_POI, GEO_FENCE_RADIUS };
        maxGeoFencesPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, WIFI_POI, MAX_GEO_FENCES };
        aimPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING };
        aimWifiPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, WIFI };
        aimWifiOutBytesPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, WIFI, OUT_BYTES_THRESHOLD };
        aimWifiInBytesPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, WIFI, IN_BYTES_THRESHOLD };
        aimCellularPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, CELLULAR };
        aimCellularOutBytesPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, CELLULAR, OUT_BYTES_THRESHOLD };
        aimCellularInBytesPath = new String[] { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, CELLULAR, IN_BYTES_THRESHOLD };
       
        // The callback is used only when a PreferenceProfile or PreferenceProfiles end tag is
        // handled.
        this.callback = callback;
    }
    
    /**
     * Converts element text or an attribute value to an int and falls back to 0: a null or empty
     * value logs a warning naming the last element of path, and text Integer.parseInt rejects,
     * such as "12a" or "3.5", logs the exception. So "-30" gives -30, while a missing value gives
     * 0, the same as an explicit 0.
     */
    private int parseIntAttribute(String value, String[] path)
    {
        int attribute = 0;
        try {
            if(value != null && !value.equals("")) {
                attribute = Integer.parseInt(value);
            } else {
                Logger2.w(TAG, "Attribute for ",  path[path.length - 1], " is null");
            }
        } catch(NumberFormatException nfe) {
            Logger2.w(TAG, "Exception: ", nfe.toString());
        }
        return attribute;
    }
    
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE" gives true and
     * "yes" or "1" give false; a null or empty value logs a warning and also gives false.
     */
    private boolean parseBooleanAttribute(String value, String[] path)
    {
        boolean attribute = false;
        try {
            if(value != null && !value.equals("")) {
                attribute = Boolean.parseBoolean(value);
            } else {
                Logger2.w(TAG, "Attribute for ",  path[path.length - 1], " is null");
            }
        } catch(NumberFormatException nfe) {
            Logger2.w(TAG, "Exception: ", nfe.toString());
        }
        return attribute;
    }

    /**
     * Called once per pull-parser event. Start and end tags are handled in separate cases, and
     * within each case the first matching path handles the event and breaks, so the order of the
     * checks matters only where paths could match together. Always returns true.
     */
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        String id;
        String name;
        String description;
        String type;

        switch(parser.getEventType()) 
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(profilesPath))
                {
                    /* Get attributes (default and allowModify) for PreferenceProfiles */
                    defaultProfileId = parser.getAttributeValue(null, ATTR_DEFAULT);
                    // These two values are only stored here; they reach the callback when
                    // PreferenceProfiles closes, after all profiles have been delivered.
                    allowModify = parseBooleanAttribute(parser.getAttributeValue(null, ATTR_ALLOW_MODIFY), profilesPath);
                    break;
                }
                if (isCurrentPath(profilePath))
                {
                    /* Get attributes (id, name, description, and type) for PreferenceProfile */
                    id = parser.getAttributeValue(null, ATTR_ID);
                    name = parser.getAttributeValue(null, ATTR_NAME);
                    description = parser.getAttributeValue(null, ATTR_DESCRIPTION);
                    type = parser.getAttributeValue(null, ATTR_TYPE);
                    
                    // All four attributes must be present. Otherwise currentProfile stays null,
                    // because the previous profile's close cleared it, so this profile's children
                    // are skipped and no callback is made for it.
                    if ((id != null) && (name != null) && (description != null) && (type != null)) {
                        currentProfile = new PreferenceProfile(id, name, description, type);
                    } else {
                        //Invalid profile - log and continue
                        Logger2.e(TAG, String.format("Preference Profile has invalid one of basic values for id :: %s , name :: %s , description :: %s, type :: %s", id, name, description, type));
                    }
                    break;
                }
                
                if (isCurrentPath(wifiIntervalPath))
                {
                    /* Get attributes (enabled, type, frequency) for WiFiInterval */
                    if (currentProfile != null) {
                        // The enabled flag is stored first and read back through
                        // getIsQoECheckWiFi, so type and frequency are read only when WiFi QoE
                        // checking is on; a missing frequency becomes 0.
                        currentProfile.setIsQoECheckWiFiEnabled(parseBooleanAttribute(parser.getAttributeValue(null, ATTR_ENABLED), wifiIntervalPath));
                        if(currentProfile.getIsQoECheckWiFi()) {
                            currentProfile.setSpeedTestModeOnWiFi(parser.getAttributeValue("",ATTR_TYPE));
                            currentProfile.setQoECheckIntervalWiFi(parseIntAttribute(parser.getAttributeValue(null, ATTR_FREQUENCY), wifiIntervalPath));
                        }
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile. 
                    break;
                }
                
                if (isCurrentPath(cellularIntervalPath))
                {
                    /* Get attributes (enabled, performOnBearerChange, type, cache, CellularLatencyPercentage) for CellularInterval */
                    if (currentProfile != null) {
                        // Unlike WiFi, the cellular enabled flag is not stored on the profile; it
                        // only decides whether the other four attributes are read.
                        if (parseBooleanAttribute(parser.getAttributeValue(null, ATTR_ENABLED), cellularIntervalPath) /*isCellularEnabled*/) {
                            currentProfile.setPerformSpeedTestOnBearerChangeFlag(
                                    parseBooleanAttribute(parser.getAttributeValue(null, ATTR_PERFORM_ON_BEARER_CHANGE), cellularIntervalPath)); /*performSpeedTestOnBearerChange*/
                            currentProfile.setSpeedTestModeOnCellular(parser.getAttributeValue("",ATTR_TYPE)); /*type*/
                            // The cache and CellularLatencyPercentage values go through
                            // parseIntAttribute, so a missing or non-numeric value sets 0 rather
                            // than leaving the profile value alone.
                            currentProfile.setQoECacheIntervalCellular(parseIntAttribute(parser.getAttributeValue(null, ATTR_CACHE), cellularIntervalPath)); /*mCellularQoECacheInterval*/
                            currentProfile.setCellularLatencyPercentage(parseIntAttribute(parser.getAttributeValue(null, ATTR_CELLULAR_LATENCY_PERCENTAGE), cellularIntervalPath)); /*mCellularBandwidthLatencyPercentage*/
                        }
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile. 
                    break;
                }
                
                if (isCurrentPath(motionTrackingPath))
                {
                    /* Get attributes (enabled, flag) for MotionTracking */
                    if (currentProfile != null) {
                        currentProfile.setIsMotionTrackingEnabled(parseBooleanAttribute(parser.getAttributeValue(null, ATTR_ENABLED), motionTrackingPath));
                        if (currentProfile.getIsMotionTrackingEnabled()) {
                            // The flag is read only when motion tracking is enabled; otherwise it
                            // is not set here.
                            currentProfile.setMotionTrackingFlag(parseIntAttribute(parser.getAttributeValue(null, ATTR_FLAG), motionTrackingPath));
                        }
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile. 
                    break;
                }
                
                if (isCurrentPath(wifiPoiPath))
                {
                    /* Get attributes (enabled) for WiFiPOI */
                    if (currentProfile != null) {
                        // Only the enabled flag is read at the start tag; GeoFenceRadius and
                        // MaxGeoFences inside WiFiPOI are read from their text when they close.
                        currentProfile.setIsWiFiPOIEnable(parseBooleanAttribute(parser.getAttributeValue(null, ATTR_ENABLED), wifiPoiPath));
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                if (isCurrentPath(aimPath))
                {
                    /* Get attributes (enabled) for ActiveInterfaceMonitoring */
                    if (currentProfile != null) {
                        // The enabled flag for monitoring as a whole goes straight to the profile,
                        // while the per-media WiFi and Cellular flags are staged in aimEnabled.
                        currentProfile.setIsActiveInterfaceMonitoring(parseBooleanAttribute(parser.getAttributeValue(null, ATTR_ENABLED), aimPath));
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                if (isCurrentPath(aimWifiPath))
                {
                    /* Get attributes (enabled) for WiFi in ActiveInterfaceMonitoring */
                    if (currentProfile != null) {
                        // Staged here because the matching end tag builds the AimConfig, pairing
                        // this flag with the byte thresholds read in between.
                        aimEnabled =  parseBooleanAttribute(parser.getAttributeValue(null, ATTR_ENABLED), aimWifiPath);
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                if (isCurrentPath(aimCellularPath))
                {
                    /* Get attributes (enabled) for Cellular in ActiveInterfaceMonitoring */
                    if (currentProfile != null) {
                        // Same staging as the WiFi block; the Cellular end tag builds the cellular
                        // AimConfig from it.
                        aimEnabled =  parseBooleanAttribute(parser.getAttributeValue(null, ATTR_ENABLED), aimCellularPath);
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                if (isCurrentPath(updateIntervalPath))
                {
                    /* Get attributes (media) for UpdateInterval */
                    if (currentProfile != null) {
                        // UpdateInterval carries its media on the start tag and its number as
                        // text, which is read when the element closes.
                        currentProfile.setUpdateMedia(parser.getAttributeValue("",ATTR_MEDIA));
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                if (isCurrentPath(qoePath))
                {
                    /* Get attributes (media) for QoE */
                    if (currentProfile != null) {
                        // Staged at the start tag because the parameters are built only when QoE
                        // closes, after its child values have been read.
                        qoeMedia = parser.getAttributeValue(null, ATTR_MEDIA);
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                break;
                
            case XmlPullParser.END_TAG:
                // End-tag handlers take the element's text from getText and convert it with
                // parseIntAttribute, so missing or non-numeric text yields 0.
                if (isCurrentPath(blacklistPeriodPath))
                {
                    /* Get negative period to blacklist the ssid */
                    if (currentProfile != null) {
                        currentProfile.setBlackListPeriod(parseIntAttribute(getText(), blacklistPeriodPath));
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                if (isCurrentPath(blacklistQoETooLowPeriodPath))
                {
                    if (currentProfile != null) {
                        /* Get negative period to blacklist the ssid caused by too low Qoe */
                        currentProfile.setBlacklistQoETooLowPeriod(parseIntAttribute(getText(), blacklistQoETooLowPeriodPath));
                    }
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                if (isCurrentPath(connectLagTimePath))
                {
                    if (currentProfile != null) {
                        /* Get LAG time for route change */
                        currentProfile.setDefaultConnectLagTime(parseIntAttribute(getText(), connectLagTimePath));
                    }
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                if (isCurrentPath(connectRssiThresholdPath))
                {
                    if (currentProfile != null) {
                        /* Get RSSI threshold for bringing up subscription */
                        currentProfile.setDefaultConnectRSSIThreshold(parseIntAttribute(getText(),connectRssiThresholdPath));
                    }
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
                
                if (isCurrentPath(minConnectRankingPath))
                {
                    if (currentProfile != null) {
                        /* Get minimum ranking for connecting */
                        currentProfile.setMinConnectRanking(parseIntAttribute(getText(), minConnectRankingPath));
                    }
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }

                if (isCurrentPath(latencyPath))
                {
                    /* Get Latency */
                    qoeLatency = parseIntAttribute(getText(), latencyPath);
                    break;
                }
                
                if (isCurrentPath(packetLossPath))
                {
                    /* Get PacketLoss */
                    qoePacketLoss = parseIntAttribute(getText(), packetLossPath);
                    break;
                }
                
                if (isCurrentPath(downloadSpeedPath))
                {
                    /* Get DownloadSpeed */
                    qoeDownloadSpeed = parseIntAttribute(getText(), downloadSpeedPath);
                    break;
                }
                
                if (isCurrentPath(uploadSpeedPath))
                {
                    /* Get UploadSpeed */
                    qoeUploadSpeed = parseIntAttribute(getText(), uploadSpeedPath);
                    break;
                }
                
                // Example: a QoE element with media "wifi" and Latency 100, PacketLoss 2,
                // DownloadSpeed 500 and UploadSpeed 200 becomes SMCQoEParams(100, 2, 500, 200) set
                // as the WiFi parameters. The media match uses case-sensitive equals, so "WiFi"
                // matches neither constant and only a warning is logged.
                if (isCurrentPath(qoePath))
                {
                    /* Build the SMCQoEParams for the media named by the QoE element */
                    if (currentProfile != null) {
                        SMCQoEParams smcQoEParams = null;
                        if(qoeMedia != null) {
                            if(qoeMedia.equals(MEDIA_WIFI)){
                                smcQoEParams = new SMCQoEParams(qoeLatency, qoePacketLoss, qoeDownloadSpeed, qoeUploadSpeed);
                                Logger2.i(TAG,"SMCQoEParams for WiFi ", smcQoEParams.toString());
                                currentProfile.setQoEWiFiParam(smcQoEParams);
                            } else if (qoeMedia.equals(MEDIA_CELLULAR)) {
                                smcQoEParams = new SMCQoEParams(qoeLatency, qoePacketLoss, qoeDownloadSpeed, qoeUploadSpeed);
                                Logger2.i(TAG,"SMCQoEParams for Cellular ", smcQoEParams.toString());
                                currentProfile.setQoECellularParam(smcQoEParams);
                            } else {
                                Logger2.w(TAG,"Wrong media type set for QoE ", qoeMedia);
                            }
                        } else {
                            // A missing media attribute also only logs, so the staged values are
                            // used by no profile and stay for the next QoE element.
                            Logger2.w(TAG,"Wrong media type set for QoE ", qoeMedia);
                        } 
                    } // End of currentProfile != null
                    // Note : currentProfile will be null for invalid profile.
                    break;
                }
     
                // From here down the handlers dereference currentProfile directly, so they are
                // skipped while it is null, except for the PreferenceProfiles close.
                if (currentProfile == null && !isCurrentPath(profilesPath))
                {
                    break;
                }
                if (isCurrentPath(disconnectRssiThresholdPath))
                {
                     /* Get RSSI threshold for disconnecting */
                    currentProfile.setDefaultDisconnectRSSIThreshold(parseIntAttribute(getText(), disconnectRssiThresholdPath));
                    break;
                }
                
                if (isCurrentPath(rssiDisconnectLagTimePath))
                {
                    /* Get lag time before disconnecting on low RSSI */
                    currentProfile.setDefaultRSSIDisconnectLagTime(parseIntAttribute(getText(), rssiDisconnectLagTimePath));
                    break;
                }
                
                if (isCurrentPath(maxUpdateIntervalPath))
                {
                    /* Get MaxUpdateInterval */
                   currentProfile.setMaxUpdateInterval(parseIntAttribute(getText(),maxUpdateIntervalPath));
                   break;
                }
                
                if (isCurrentPath(reconnectionTimeoutPath))
                {
                    /* Get ReconnectionTimeout */
                    currentProfile.setReconnectionTimeout(parseIntAttribute(getText(), reconnectionTimeoutPath));
                    break;
                }
                
                if (isCurrentPath(updateIntervalPath))
                {
                    /* Get UpdateInterval */
                    currentProfile.setUpdateInterval(parseIntAttribute(getText(), updateIntervalPath));
                    break;
                }
                
                if (isCurrentPath(geoFenceRadiusPath))
                {
                    /* Get GeoFenceRadius */
                    currentProfile.setPOIGeoFenceRadius(parseIntAttribute(getText(), geoFenceRadiusPath));
                    break;
                }
                
                if (isCurrentPath(maxGeoFencesPath))
                {
                    /* Get MaxGeoFences */
                    currentProfile.setPOIMaxGeoFences(parseIntAttribute(getText(), maxGeoFencesPath));
                    break;
                }
                
                // The WiFi and Cellular byte thresholds share these fields, so each AimConfig
                // uses the values last read.
                if (isCurrentPath(aimWifiOutBytesPath) || isCurrentPath(aimCellularOutBytesPath))
                {
                    /* Get outbound bytes threshold */
                    aimOutBytesThreshold = parseIntAttribute(getText(), aimWifiOutBytesPath);
                    break;
                }
                
                if (isCurrentPath(aimWifiInBytesPath) || isCurrentPath(aimCellularInBytesPath))
                {
                    /* Get inbound bytes threshold */
                    aimInBytesThreshold = parseIntAttribute(getText(), aimWifiInBytesPath);
                    break;
                }
                
                if (isCurrentPath(aimWifiPath))
                {
                    /*Set AIMConfig for WiFi*/ 
                    AimConfig aimconfig = new AimConfig(aimEnabled, aimOutBytesThreshold, aimInBytesThreshold);
                    currentProfile.setAIMForWiFi(aimconfig);
                    break;
                }
                
                if (isCurrentPath(aimCellularPath))
                {
                    /*Set AIMConfig for Cellular*/ 
                    AimConfig aimconfig = new AimConfig(aimEnabled, aimOutBytesThreshold, aimInBytesThreshold);
                    currentProfile.setAIMForCellular(aimconfig);
                    break;
                }
                
                // The guard above ensures currentProfile is non-null here, so an invalid profile's
                // close makes no callback.
                if (isCurrentPath(profilePath))
                {
                    /* Hand a copy of the parsed preference profile to the callback */
                    Logger2.i(TAG,"adding preference profile id ",currentProfile.getID());
                    // currentProfile is cleared right after, so the next profile must pass its own
                    // attribute check before anything nested in it is applied.
                    callback.addPreferenceProfile(new PreferenceProfile(currentProfile));
                    currentProfile = null;
                    break;
                }
                
                // Reached even while currentProfile is null, because the guard exempts this path.
                if (isCurrentPath(profilesPath))
                {
                    /* Set the default preference profile */
                    Logger2.i(TAG, "Set the default preference profile id = ", defaultProfileId);
                    // defaultProfileId is null when PreferenceProfiles had no default attribute,
                    // and it is passed on as is.
                    callback.setDefaultPreferenceProfile(defaultProfileId);
                    callback.setAllowModifyFlag(allowModify);
                    break;
                }
                break;
                
            // Other events, such as text, are not handled here; text is read at end tags through
            // getText instead.
            default:
                break;
        }

        return true;
    }
    
    /* Notified when a profile has been parsed. */
    public interface ProfileCallback {
        
        /**
         * Called once for each profile that had all required attributes, in document order, when
         * its end tag is read.
         */
        void addPreferenceProfile(PreferenceProfile pp);
        
        /**
         * Called once, when PreferenceProfiles closes, with the default attribute's value, which
         * may be null.
         */
        boolean setDefaultPreferenceProfile(String profileID);
        
        void setAllowModifyFlag(boolean modifyFlag);
    }

}
