/*
 * On every broadcast, runs cache maintenance on the ThemisHandler passed to the constructor, using
 * a fresh thread so onReceive returns before the work finishes.
 */
package com.sollevel.themis.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.device.Logger2;
import com.sollevel.themis.ThemisHandler;

/**
 * Receiver that triggers cache maintenance on a background thread.
 */

public class CacheMaintenanceReceiver extends BroadcastReceiver {

	private final String logTag = "OM.Themis.Db.CacheMaintenance";
	private ThemisHandler cache;

	public CacheMaintenanceReceiver(ThemisHandler cache) {
		this.cache = cache;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each broadcast starts its own thread, and nothing here waits for or limits earlier runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger2.info(logTag, "Initiating cache maintenance...");
				cache.performCacheMaintenance();
			}
		}).start();
	}
}
