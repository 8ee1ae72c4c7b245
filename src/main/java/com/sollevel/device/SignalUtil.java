package com.sollevel.device;

/**
 * Utility class to compute wifi signal strength in percentage for a given
 * db signal strength.
 *
 */
public class SignalUtil {
    private static final String TAG = "OM.ConversionUtil";
	private final static int MAX_WIFI_SIGNAL_LEVEL = -50;		// rssi value in dbm

    /**
     * Linear scale: -100 dBm or lower gives 0 and each dBm adds 2%, so -75 gives 50 and anything
     * from -50 up is capped at 100.
     */
    public static int convertWifiDbmToPercentage(int wifiRssi) {
        int signalPercent = 0;
		if (wifiRssi > MAX_WIFI_SIGNAL_LEVEL - 50) {	// ignore signal of -100 or lower
			signalPercent = (wifiRssi + 100) * 2;
			if (signalPercent > 100) {
				signalPercent = 100;
			}
		} else {
            Logger2.info(TAG, "invalid signal: " + wifiRssi);
		}
        return signalPercent;
    }
}
