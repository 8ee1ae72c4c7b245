/*
 * Getter-only interface in which each method returns one setting of the active profile. The two
 * enums name the selection and test choices, and the AIM and QoE getters hand out the AimConfig
 * and QoEParams value objects.
 */
package com.fendatro.smartconnect;

/**
 * Read-only view of the active SmartConnect preference profile: how networks are selected, the
 * RSSI and QoE thresholds, and which speed test runs on each bearer.
 */
public interface SmartConnectConfig {

    /**
     * How the SDK chooses between Wi-Fi and cellular.
     */
    enum SelectionMode {
        WIFI_FIRST,
        ALWAYS_BEST_CONNECTED
    }

    /**
     * The kind of quality test run on a connection; NONE means no test is configured.
     */
    enum SpeedTestMode {
        NONE,
        LATENCY_ONLY,
        MINI_TEST,
        FULL_TEST
    }

    String getID();

    String getName();

    /**
     * Returns the network selection mode as a SelectionMode constant, not a kind of profile.
     */
    SelectionMode getType();

    int getBlackListPeriod();

    int getCellularLatencyPercentage();

    int getDefaultConnectRSSIThreshold();

    int getDefaultDisconnectRSSIThreshold();

    int getDefaultRSSIDisconnectLagTime();

    int getMinConnectRanking();

    int getMotionFlag();

    int getQoECacheIntervalCellular();

    int getQoECheckIntervalWiFi();

    boolean getIsActiveInterfaceMonitoring();

    boolean getIsMotionTrackingEnabled();

    boolean getIsQoECheckWiFi();

    boolean getIsWiFiPOIEnable();

    boolean getPerformSpeedTestOnBearerChangeFlag();

    /**
     * Only Wi-Fi has QoE thresholds here; no cellular counterpart is declared.
     */
    QoEParams getQoEWiFiParam();

    AimConfig getAIMForWiFi();

    AimConfig getAIMForCellular();

    SpeedTestMode getSpeedTestModeOnWiFi();

    SpeedTestMode getSpeedTestModeOnCellular();
}
