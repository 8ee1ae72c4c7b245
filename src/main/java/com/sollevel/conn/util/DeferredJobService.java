/*
 * Runs as a scheduled job whose only work is to post the local broadcast
 * "smc.intent.action.DEFERREDJOB", so that in-process receivers perform the deferred work; it also
 * logs creation and destruction.
 */
package com.sollevel.conn.util;

import android.app.job.JobParameters;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.device.Logger2;
import com.sollevel.jobs.BaseJobService;

public class DeferredJobService extends BaseJobService
{
    private static String LOG_TAG = "Northwind.DeferredJobService";

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger2.info(LOG_TAG, "service created");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger2.info(LOG_TAG, "service destroyed");
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Logger2.info(LOG_TAG, "onStartJob");

        // Each start only posts a local broadcast; returning false marks the job finished
        // once the broadcast is posted.
        Intent intent = new Intent("smc.intent.action.DEFERREDJOB");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Logger2.info(LOG_TAG, "onStopJob");
        jobFinished(params, false);
        return false;
    }
}
