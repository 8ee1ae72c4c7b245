/*
 * Drives Wi-Fi scanning with two delayed Handler messages. The active poll requests a scan and
 * reschedules itself, and the passive poll broadcasts the latest results as an
 * OMWiFiScanResultEvent. Screen-on and Wi-Fi-enabled events start polling, while screen-off and
 * Wi-Fi-disabled events clear pending polls. Active-scan request events store a client interval in
 * scanInterval that overrides the default delay until an end event resets it to zero. The Wi-Fi
 * state listener is subscribed in the constructor, but the other listeners only act after
 * registerEvent.
 */
package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanEndRequestEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.osplugin.OSInitializer;
import com.sollevel.receivers.EventReceiver;

import java.util.List;

/**
 * Handle wifi scanning.
 */
class WifiHandler extends Handler {

	private static String TAG = "OM." + WifiHandler.class.getSimpleName();
	private Context context;
	private ScreenListener screenListener;
	private ScanRequestListener scanRequestListener;
	private ScanRequestEndListener scanEndListener;
	/**
	 * These are the message codes in what: 0 polls an active scan and 1 polls a passive scan, and
	 * handleMessage ignores any other code.
	 */
	static final int POLLING_ACTIVE_SCAN = 0;
	static final int POLLING_PASSIVE_SCAN = POLLING_ACTIVE_SCAN + 1;
	/**
	 * Client-requested active scan delay in ms. Zero or less means no request is in force, so the
	 * default delay from scheduleNextScan applies.
	 */
	private long scanInterval;
	/**
	 * When true, active scans repeat every 15 s and no passive polls are scheduled. When false,
	 * active scans repeat every 60 s and passive polls every 15 s.
	 */
	private boolean periodic;

	public WifiHandler(Context context, boolean periodic) {
		this.context = context;
		this.periodic = periodic;
		scanInterval = 0;
		screenListener = new ScreenListener();
		scanRequestListener = new ScanRequestListener();
		scanEndListener = new ScanRequestEndListener();
		WifiStateListener wifiStateListener = new WifiStateListener();
		EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class, wifiStateListener);
		OSInitializer osInitializer = OSInitializer.getInstance(context);
		osInitializer.registerWifiIntents();
	}

	private class WifiStateListener extends EventReceiver<OMWiFiStateChangeEvent> {
		
		@Override
		public void onEvent(OMWiFiStateChangeEvent event) {
			if (event == null) {
				return;
			}
			int wifiState = event.getCurrentWiFiState();
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				onWifiStateChanged(true);
			} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
				onWifiStateChanged(false);
			}
		}
	}

	public void registerEvent() {
		EventCenter.getInstance().subscribe(OMScreenEvent.class, screenListener);
		EventCenter.getInstance().subscribe(OMActiveWiFiScanRequestEvent.class, scanRequestListener);
		EventCenter.getInstance().subscribe(OMActiveWiFiScanEndRequestEvent.class, scanEndListener);
	}

	/**
	 * In periodic mode pending active polls are kept, so only the passive poll is removed.
	 */
	public void removeFutureWifiScans() {
		if (!periodic)
				cancelActiveScan();
		
		cancelPassiveScan();
	}

	private class ScreenListener extends EventReceiver<OMScreenEvent> {
		
		@Override
		public void onEvent(OMScreenEvent event) {
			if (event != null) {
				boolean scr = event.isScreenOn();
				onScreenChanged(scr);
			}
		}
	}

	private class ScanRequestEndListener extends EventReceiver<OMActiveWiFiScanEndRequestEvent> {
		
		@Override
		public void onEvent(OMActiveWiFiScanEndRequestEvent event) {
			synchronized (this) {
				ConnectionLogger.info(TAG, "received scan request end");
				scanInterval = 0;
			}
		}
	}

	private class ScanRequestListener extends EventReceiver<OMActiveWiFiScanRequestEvent> {
		
		@Override
		public void onEvent(OMActiveWiFiScanRequestEvent event) {
			synchronized (this) {
				if (event != null) {
					scanInterval = event.getInterval();
					// Runs an immediate scan, and a positive interval also replaces any pending
					// active poll. For example, interval 5000 gives a scan now and the next active
					// poll 5 s later.
					rescheduleActiveScan(scanInterval);
					ConnectionLogger.debug(TAG, "received scan request for interval: ", scanInterval, " ms");
				}
			}
		}
	}

	private void onScreenChanged(boolean screenOn) {
		if (screenOn)
			startPeriodicWifiScan();
		else
			removeFutureWifiScans();
	}

	protected void startPeriodicWifiScan() {
		synchronized (this) {
			WifiUtil wm = WifiUtil.getInstance(context);
			if (wm.isWifiEnabled()) {
				// Clearing first, together with scheduleActiveScan cancelling any pending active
				// poll, keeps at most one message of each kind in the queue.
				removeFutureWifiScans();
				requestWifiScan();
				scheduleScans();
			}
		}
	}

	private void onWifiStateChanged(boolean wifiOn) {
		if (wifiOn)
			startPeriodicWifiScan();
		else
			removeFutureWifiScans();
	}

	public void unregisterEvent() {
		EventCenter.getInstance().unsubscribe(screenListener);
		EventCenter.getInstance().unsubscribe(scanRequestListener);
		EventCenter.getInstance().unsubscribe(scanEndListener);
	}

	private void scheduleScans() {
		scheduleNextScan();
		schedulePassiveScan();
	}

	private void scheduleNextScan() {
		long nextScanTime;
		if (periodic)
			nextScanTime = 15000L;
		else
			nextScanTime = 60000L;
		scheduleActiveScan(nextScanTime);
	}

	private void schedulePassiveScan() {
		if (periodic)
			return;
		
		schedulePassiveScanDelayed(15000L);
	}

	private void schedulePassiveScanDelayed(long delay) {
		// A pending passive poll is kept as it is, so repeated calls never stack messages or push
		// its time back.
		if (!hasMessages(POLLING_PASSIVE_SCAN)) {
			sendEmptyMessageDelayed(POLLING_PASSIVE_SCAN, delay);
		}
	}

	private void scheduleActiveScan(long delay) {
		// Cancelling before sending leaves at most one active poll waiting.
		cancelActiveScan();
		sendEmptyMessageDelayed(POLLING_ACTIVE_SCAN, delay);
	}
	
	private void cancelActiveScan() {
		if (hasMessages(POLLING_ACTIVE_SCAN)) {
			ConnectionLogger.info(TAG, "removing active scan message");
			removeMessages(POLLING_ACTIVE_SCAN);
		}
	}
	
	private void cancelPassiveScan() {
		if (hasMessages(POLLING_PASSIVE_SCAN)) {
			ConnectionLogger.info(TAG, "removing passive scan message");
			removeMessages(POLLING_PASSIVE_SCAN);
		}
	}

	private void rescheduleActiveScan(long delay) {
		requestWifiScan();
		// A zero interval still gets the immediate scan but leaves the current schedule untouched.
		if (hasScanInterval()) {
			cancelActiveScan();
			scheduleActiveScan(delay);
		}
	}

	private void requestWifiScan() {
		WifiUtil wifiUtil = WifiUtil.getInstance(context);
		if (wifiUtil.isWifiEnabled()) {
			if (!wifiUtil.startScanInternal()) {
				ConnectionLogger.error(TAG, "scan request FAILED");
			} else
				ConnectionLogger.debug(TAG, "scan request succeeded");
		} else
			ConnectionLogger.info(TAG, "wifi is disabled");
	}

	private boolean hasScanInterval() {
		return scanInterval > 0;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case POLLING_ACTIVE_SCAN:
			ConnectionLogger.verbose(TAG, "POLLING_ACTIVE_SCAN");
			pollWifiScan(true);
			break;
		case POLLING_PASSIVE_SCAN:
			ConnectionLogger.verbose(TAG, "POLLING_PASSIVE_SCAN");
			pollWifiScan(false);
			break;
		default:
			break;

		}
	}
	
	private void pollWifiScan(boolean active) {
		// process active or passive scan polling
		WifiUtil wifiUtil = WifiUtil.getInstance(context);
		// With Wi-Fi off the poll returns without rescheduling, so polling stops until
		// startPeriodicWifiScan runs again on a Wi-Fi-enabled or screen-on event.
		if (!wifiUtil.isWifiEnabled())
			return;
		if (active) {
			cancelActiveScan();
			requestWifiScan();
			// For example, after a request with interval 5000 each active poll schedules the next
			// one 5000 ms later. Once the end event sets scanInterval to 0, the delay falls back
			// to 15000 ms in periodic mode or 60000 ms otherwise.
			if (hasScanInterval()) {
				scheduleActiveScan(scanInterval);
			} else {
				scheduleNextScan();
			}
		} else {
			// cancel any leftover passive scan waiting in the queue
			cancelPassiveScan();
			broadcastScanResults();
			// In periodic mode this returns at once, so the passive poll does not repeat.
			schedulePassiveScan();
		}
	}

	private void broadcastScanResults() {
		// broadcast scan results
		WifiUtil wifiUtil = WifiUtil.getInstance(context);
		List<ScanResult> scanResult = wifiUtil.getScanResult();
		// A null result list sends no event.
		if (scanResult != null) {
			OMWiFiScanResultEvent event = new OMWiFiScanResultEvent(scanResult);
			EventCenter.getInstance().broadcast(event);
		}
   }

}
