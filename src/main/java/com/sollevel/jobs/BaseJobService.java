package com.sollevel.jobs;

import android.app.job.JobService;

/**
 * Common parent of the engine's JobScheduler services.
 */
public abstract class BaseJobService extends JobService
{
}
