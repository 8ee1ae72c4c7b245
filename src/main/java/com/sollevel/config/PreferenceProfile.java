/*
 * Holds one SmartConnect preference profile as plain values behind the SmartConnectConfig getters.
 * Identity and selection mode are fixed by the constructor. Thresholds, intervals, QoE parameters
 * and feature flags are filled in afterwards through setters, a few of which turn strings or zero
 * into defaults. The copy constructor builds a second profile from an existing one by reading its
 * getters. Both constructors are package-private, so instances can only be created from within
 * com.sollevel.config.
 */
package com.sollevel.config;

import com.fendatro.smartconnect.AimConfig;
import com.fendatro.smartconnect.QoEParams;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

/**
 * <p>Description:  Preference profile holding the SmartConnect configuration values.
 *
 */
public class PreferenceProfile implements SmartConnectConfig
{
	/**
	 * id, name, description, type and strType are final and set only by a constructor; the other
	 * fields change through setters.
	 */
	private final String id;
    private final String name;
    private final String description;
    private final SmartConnectConfig.SelectionMode type;
    /**
     * Raw selection string as given to the constructor, kept beside the derived type, and possibly
     * null.
     */
    private final String strType;
    /**
     * Settings never set stay at Java defaults: 0 for numbers, false for booleans and null for
     * references; only cellularLatencyPercentage has its own initial value.
     */
    private int blackListPeriod;
    private int defaultConnectLagTime;
    private int defaultConnectRSSIThreshold;
    private int minConnectRanking;
    private QoEParams qoECellularParam;
    private QoEParams qoEWiFiParam;
    private int defaultDisconnectRSSIThreshold;
    private int defaultRSSIDisconnectLagTime;
    private int maxUpdateInterval;
    private boolean isQoECheckWiFi;
    private int qoECheckIntervalWiFi;
    private boolean performSpeedTestOnBearerChangeFlag;
    private int qoECacheIntervalCellular;
    private int reconnectionTimeout;
    private int updateInterval;
    private String updateMedia;
    private boolean isMotionTrackingEnabled;
    private int motionFlag;
    private boolean isWiFiPOIEnable;
    private int poiGeoFenceRadius;
    private int poiMaxGeoFences;
    private int blacklistQoETooLowPeriod;
    private boolean isActiveInterfaceMonitoring;
    private SmartConnectConfig.SpeedTestMode speedTestModeOnWiFi;
    private SmartConnectConfig.SpeedTestMode speedTestModeOnCellular;
    private AimConfig aimForWiFi;
    private AimConfig aimForCellular;
    /**
     * Starts at 90, and setCellularLatencyPercentage also turns 0 into 90.
     */
    private int cellularLatencyPercentage = 90;

    /**
     * Only the exact, case-sensitive string "alwaysBestConnected" selects ALWAYS_BEST_CONNECTED;
     * null, empty, "AlwaysBestConnected" or any other string gives WIFI_FIRST. Both speed-test
     * modes start as NONE, a value neither string setter can produce.
     */
    PreferenceProfile(String id, String name, String description, String type)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.strType = type;
        this.type = (StringUtils.isNullOrEmpty(type) || !type.equals("alwaysBestConnected")) ? SelectionMode.WIFI_FIRST : SelectionMode.ALWAYS_BEST_CONNECTED;
        speedTestModeOnWiFi = SpeedTestMode.NONE;
        speedTestModeOnCellular = SpeedTestMode.NONE;
    }

    /**
     * Values are read through the source's getters; the QoEParams and AimConfig fields receive the
     * same objects the source holds, because those getters return the fields directly, so changes
     * made inside those objects show in both profiles. The mode is copied as already derived
     * rather than worked out again from strType.
     */
    PreferenceProfile(PreferenceProfile src)
    {
        id = src.getID();
        name = src.getName();
        description = src.getDescription();
        type = src.getType();
        strType = src.getStrType();
        blackListPeriod = src.getBlackListPeriod();
        blacklistQoETooLowPeriod = src.getBlacklistQoETooLowPeriod();
        defaultConnectLagTime = src.getDefaultConnectLagTime();
        defaultConnectRSSIThreshold = src.getDefaultConnectRSSIThreshold();
        minConnectRanking = src.getMinConnectRanking();
        qoECellularParam = src.getQoECellularParam();
        qoEWiFiParam = src.getQoEWiFiParam();
        defaultDisconnectRSSIThreshold = src.getDefaultDisconnectRSSIThreshold();
        defaultRSSIDisconnectLagTime = src.getDefaultRSSIDisconnectLagTime();
        maxUpdateInterval = src.getMaxUpdateInterval();
        isQoECheckWiFi = src.getIsQoECheckWiFi();
        qoECheckIntervalWiFi = src.getQoECheckIntervalWiFi();
        performSpeedTestOnBearerChangeFlag = src.getPerformSpeedTestOnBearerChangeFlag();
        qoECacheIntervalCellular = src.getQoECacheIntervalCellular();
        reconnectionTimeout = src.getReconnectionTimeout();
        updateInterval = src.getUpdateInterval();
        updateMedia = src.getUpdateMedia();
        isMotionTrackingEnabled = src.getIsMotionTrackingEnabled();
        motionFlag = src.getMotionFlag();
        isWiFiPOIEnable = src.getIsWiFiPOIEnable();
        poiGeoFenceRadius = src.getPOIGeoFenceRadius();
        poiMaxGeoFences = src.getPOIMaxGeoFences();
        speedTestModeOnWiFi = src.getSpeedTestModeOnWiFi();
        speedTestModeOnCellular = src.getSpeedTestModeOnCellular();
        aimForWiFi = src.getAIMForWiFi();
        aimForCellular = src.getAIMForCellular();
        cellularLatencyPercentage = src.getCellularLatencyPercentage();
    }

    @Override
    public AimConfig getAIMForCellular() {
        return aimForCellular;
    }

    @Override
    public AimConfig getAIMForWiFi() {
        return aimForWiFi;
    }
    
    /**
     * @return the blackListPeriod
     */  
    @Override
    public int getBlackListPeriod() {
        return blackListPeriod;
    }
        
    public int getBlacklistQoETooLowPeriod() {
      return blacklistQoETooLowPeriod;
    }

    /**
     * Is 90 unless a non-zero value has been set.
     */
    @Override
    public int getCellularLatencyPercentage() {
        return cellularLatencyPercentage;
    }

    public int getDefaultConnectLagTime() {
        return defaultConnectLagTime;
    }
    
    /**
     * @return the defaultConnectRSSIThreshold
     */
    @Override
    public int getDefaultConnectRSSIThreshold() {
        return defaultConnectRSSIThreshold;
    }
    
    @Override
    public int getDefaultDisconnectRSSIThreshold() {
        return defaultDisconnectRSSIThreshold;
    }
    
    @Override
    public int getDefaultRSSIDisconnectLagTime() {
        return defaultRSSIDisconnectLagTime;
    }
    
    /**
    * @return the description
    */
    public String getDescription()
    {
        return description;
    }

    /**
    * @return the id
    */
    @Override
    public String getID()
    {
        return id;
    }

    @Override
    public boolean getIsActiveInterfaceMonitoring() {
      return isActiveInterfaceMonitoring;
    }
    
    @Override
    public boolean getIsMotionTrackingEnabled() {
        return isMotionTrackingEnabled;
    }
    
    @Override
    public boolean getIsQoECheckWiFi() {
        return isQoECheckWiFi;
    }

    @Override
    public boolean getIsWiFiPOIEnable() {
      return isWiFiPOIEnable;
    }
    public int getMaxUpdateInterval() {
        return maxUpdateInterval;
    }
        
    @Override
    public int getMinConnectRanking() {
        return minConnectRanking;
    }    

    @Override
    public int getMotionFlag() {
      return motionFlag;
    }

    /**
    * @return the name
    */
    @Override
    public String getName()
    {
        return name;
    }

    public int getPOIGeoFenceRadius() {
      return poiGeoFenceRadius;
    }

    public int getPOIMaxGeoFences() {
      return poiMaxGeoFences;
    }

    @Override
    public boolean getPerformSpeedTestOnBearerChangeFlag() {
        return performSpeedTestOnBearerChangeFlag;
    }
    
    @Override
    public int getQoECacheIntervalCellular() {
        return qoECacheIntervalCellular;
    }
            
    /**
     * Null until setQoECellularParam has been called.
     */
    public QoEParams getQoECellularParam() {
        return qoECellularParam;
    }
        
    @Override
    public int getQoECheckIntervalWiFi() {
        return qoECheckIntervalWiFi;
    }
            
    @Override
    public QoEParams getQoEWiFiParam() {
        return qoEWiFiParam;
    }

    public int getReconnectionTimeout() {
        return reconnectionTimeout;
    }
    
    /**
     * NONE until setSpeedTestModeOnCellular is called, then one of FULL_TEST, MINI_TEST or
     * LATENCY_ONLY.
     */
    @Override
    public SmartConnectConfig.SpeedTestMode getSpeedTestModeOnCellular() {
        return speedTestModeOnCellular;
    }
    
    /**
     * NONE until setSpeedTestModeOnWiFi is called, then one of LATENCY_ONLY, FULL_TEST or
     * MINI_TEST.
     */
    @Override
    public SmartConnectConfig.SpeedTestMode getSpeedTestModeOnWiFi() {
        return speedTestModeOnWiFi;
    }
    
    /**
     * @return the strType
     */
    public String getStrType()
    {
        return strType;
    }

    /**
     * @return the type
     */
    @Override
    public SmartConnectConfig.SelectionMode getType()
    {
        return type;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public String getUpdateMedia() {
        return updateMedia;
    }


    public void setAIMForCellular(AimConfig aimForCellular) {
        this.aimForCellular = aimForCellular;
    }

    public void setAIMForWiFi(AimConfig aimForWiFi) {
        this.aimForWiFi = aimForWiFi;
    }

    public void setBlackListPeriod(int blackListPeriod) {
        this.blackListPeriod = blackListPeriod;
    }

    public void setBlacklistQoETooLowPeriod(int blacklistQoETooLowPeriod) {
        this.blacklistQoETooLowPeriod = blacklistQoETooLowPeriod;
    }

    /**
     * Zero counts as unset and becomes 90, with an info log; any other value, negatives and values
     * above 100 included, is stored as given, so 0 gives 90 and 75 gives 75.
     */
    public void setCellularLatencyPercentage(int percentage)
    {
        if (percentage == 0)
        {
            percentage = 90;
            Logger2.info("ISMCPreferenceProfile", "CellularLatencyPercentage is 0, will use the default value");
        }

        this.cellularLatencyPercentage = percentage;
    }

    public void setDefaultConnectLagTime(int defaultConnectLagTime) {
        this.defaultConnectLagTime = defaultConnectLagTime;
    }

    public void setDefaultConnectRSSIThreshold(int defaultConnectRSSIThreshold) {
        this.defaultConnectRSSIThreshold = defaultConnectRSSIThreshold;
    }

    public void setDefaultDisconnectRSSIThreshold(int defaultDisconnectRSSIThreshold) {
        this.defaultDisconnectRSSIThreshold = defaultDisconnectRSSIThreshold;
    }

    public void setDefaultRSSIDisconnectLagTime(int defaultRSSIDisconnectLagTime) {
        this.defaultRSSIDisconnectLagTime = defaultRSSIDisconnectLagTime;
    }

    public void setIsActiveInterfaceMonitoring(boolean isActiveInterfaceMonitoring) {
      this.isActiveInterfaceMonitoring = isActiveInterfaceMonitoring;
    }

    public void setIsMotionTrackingEnabled(boolean isMotionTrackingEnabled) {
        this.isMotionTrackingEnabled = isMotionTrackingEnabled;
    }

    /**
     * Read back through getIsQoECheckWiFi; the new value is logged at debug level before it is
     * stored.
     */
    public void setIsQoECheckWiFiEnabled(boolean isQoECheckWiFi)
    {
        Logger2.debug("ISMCPreferenceProfile", "setIsQoECheckWiFiEnabled ", Boolean.toString(isQoECheckWiFi));
        this.isQoECheckWiFi = isQoECheckWiFi;
    }

    public void setIsWiFiPOIEnable(boolean isWiFiPOIEnable) {
      this.isWiFiPOIEnable = isWiFiPOIEnable;
    }

    public void setMaxUpdateInterval(int maxUpdateInterval) {
        this.maxUpdateInterval = maxUpdateInterval;
    }

    public void setMinConnectRanking(int minConnectRanking) {
        this.minConnectRanking = minConnectRanking;
    }

    /**
     * Stores the value that getMotionFlag returns.
     */
    public void setMotionTrackingFlag(int motionFlag) {
      this.motionFlag = motionFlag;
    }

    public void setPOIGeoFenceRadius(int poiGeoFenceRadius) {
      this.poiGeoFenceRadius = poiGeoFenceRadius;
    }

    public void setPOIMaxGeoFences(int poiMaxGeoFences) {
      this.poiMaxGeoFences = poiMaxGeoFences;
    }

    public void setPerformSpeedTestOnBearerChangeFlag(boolean performSpeedTestOnBearerChangeFlag) {
        this.performSpeedTestOnBearerChangeFlag = performSpeedTestOnBearerChangeFlag;
    }

    public void setQoECacheIntervalCellular(int qoECacheIntervalCellular) {
        this.qoECacheIntervalCellular = qoECacheIntervalCellular;
    }

    /**
     * The argument's toString is logged first, so a null argument throws NullPointerException
     * before anything is stored.
     */
    public void setQoECellularParam(QoEParams qoECellParam)
    {
        Logger2.debug("ISMCPreferenceProfile", "setQoECellularParam ", qoECellParam.toString());
        qoECellularParam = qoECellParam;
    }

    /**
     * Logs the interval at debug level, then stores it unchecked; zero or negative values are
     * accepted.
     */
    public void setQoECheckIntervalWiFi(int qoECheckIntervalWiFi)
    {
        Logger2.debug("ISMCPreferenceProfile", "setQoECheckIntervalWiFi ", Integer.toString(qoECheckIntervalWiFi));
        this.qoECheckIntervalWiFi = qoECheckIntervalWiFi;
    }

    /**
     * As with the cellular setter, a null argument throws NullPointerException at the log call and
     * the field keeps its old value.
     */
    public void setQoEWiFiParam(QoEParams qoEWiFiParam)
    {
        Logger2.debug("ISMCPreferenceProfile", "setQoEWiFiParam ", qoEWiFiParam.toString());
        this.qoEWiFiParam = qoEWiFiParam;
    }

    public void setReconnectionTimeout(int reconnectionTimeout) {
        this.reconnectionTimeout = reconnectionTimeout;
    }
    
    /**
     * Case-sensitive: "full" gives FULL_TEST, "mini" gives MINI_TEST, and anything else, including
     * null, empty or "Full", gives LATENCY_ONLY.
     */
    public void setSpeedTestModeOnCellular(String sMode)
    {
        speedTestModeOnCellular = (!StringUtils.isNullOrEmpty(sMode) && sMode.equals("full")) ? SmartConnectConfig.SpeedTestMode.FULL_TEST : ((!StringUtils.isNullOrEmpty(sMode) && sMode.equals("mini")) ? SmartConnectConfig.SpeedTestMode.MINI_TEST : SmartConnectConfig.SpeedTestMode.LATENCY_ONLY);
    }


    /**
     * Unlike the cellular setter, the fallback here is MINI_TEST: "latency" gives LATENCY_ONLY,
     * "full" gives FULL_TEST, and null, empty, "mini" or any other string gives MINI_TEST.
     */
    public void setSpeedTestModeOnWiFi(String speedTestModeOnWiFi) {
        this.speedTestModeOnWiFi = (!StringUtils.isNullOrEmpty(speedTestModeOnWiFi) && speedTestModeOnWiFi.equals("latency")) ? SpeedTestMode.LATENCY_ONLY : (!StringUtils.isNullOrEmpty(speedTestModeOnWiFi) && speedTestModeOnWiFi.equals("full")) ? SpeedTestMode.FULL_TEST : SpeedTestMode.MINI_TEST;
    }


    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    /**
     * Stored as given without checks, so null or empty is kept and returned by getUpdateMedia.
     */
    public void setUpdateMedia(String updateMedia) {
        this.updateMedia = updateMedia;
    }

 }
