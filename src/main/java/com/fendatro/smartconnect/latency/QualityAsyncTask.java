package com.fendatro.smartconnect.latency;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.sollevel.device.Logger2;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Adds new methods to AsyncTask based on API version
 */
abstract class QualityAsyncTask<Params, Progress, Result> extends AsyncTask<URL, Integer, TestResult>
{
    private static String logTag = "OM.ConnectionQualityAsync";

    // used with ThreadPool for executeOnExecutor() method
    private static final int MAX_POOL_SIZE = 128;
    private static final int CORE_POOL_SIZE = 20;
    private static final long TIME_KEEP_ALIVE = 1L;

    /**
     * The queue holds at most 10 tasks; once 20 core threads are busy and the queue is full, new
     * threads are added up to 128, and beyond that execution is rejected.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    private static final Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, TIME_KEEP_ALIVE,
            TimeUnit.SECONDS, workQueue);

    @SuppressLint("NewApi")
    protected AsyncTask<URL, Integer, TestResult> executeOnExecutor(Params... params)
    {
        // Below API 11 execute() is used, because executeOnExecutor does not exist there; from 11
        // on the shared pool is used so downloads run in parallel rather than serially.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)// api < 11
        {
            // The cast assumes Params is URL; any other Params type fails here at run time with a
            // ClassCastException.
            return execute((URL[]) params);
        }
        else
        // api >= 11
        {
            return executeOnExecutor(executor, (URL[]) params);
        }
    }

    /**
     * Clean up hook for subclasses.
     * 
     * Default is empty method. Overwrite for specific behavior necessary
     */
    public void doCleanUp()
    {
        // DO NOTHING
    }

    /**
     * Computes progress percent between two percentages based on number of task
     * 
     * incProgress = (100 - cumulativeProgress) / numberOfRunningTask; newProgress = cumulativeProgress + incProgress;
     * 
     * @param tasksCount the number of running tasks
     * @param progress the current progress percent
     * @return the new progress percent
     */
    protected int getDeltaProgress(int tasksCount, int progress)
    {
        // With a single task, or a count of zero or less, progress jumps straight to 100.
        int newProgress = 100;
        if (tasksCount > 1)
        {
            // Example: 4 tasks at 60 percent gives 60 + (100 - 60) / 4 = 70; the integer division
            // rounds down.
            int incProgress = (100 - progress) / tasksCount;
            newProgress = progress + incProgress;
        }
        Logger2.debug(logTag, "Tasks: " + tasksCount + " total percent: " + newProgress);
        return newProgress; // between old and current total incProgress
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        Logger2.info(logTag, "task canceled");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

}
