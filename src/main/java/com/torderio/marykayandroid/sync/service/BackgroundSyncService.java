/*
 * Runs a background sync as a JobScheduler job. The SyncManager is fetched from the ServiceLocator
 * in onCreate; onStartJob stores the job parameters, registers this service as listener and starts
 * the sync, returning true so the job stays active until a listener callback calls jobFinished
 * without rescheduling. onStopJob returns false, so a stopped job is not retried.
 */
package com.torderio.marykayandroid.sync.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.sync.SyncManager;
import app.base.ServiceLocator;

public class BackgroundSyncService extends JobService implements SyncManager.SyncListener{
    private static final String TAG = BackgroundSyncService.class.getSimpleName();

    private SyncManager syncController;
    private JobParameters jobParameters;

    @Override
    public void onCreate() {
        super.onCreate();

        syncController = ServiceLocator.get(SyncManager.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;

        syncController.setListener(this);
        syncController.startBackgroundSync();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    @Override
    public void onSyncFailed() {
        jobFinished(jobParameters, false);
    }

    @Override
    public void onUpdate(boolean hasUpdate) {
        // Only this callback clears the listener before finishing the job.
        syncController.clearListener();
        jobFinished(jobParameters, false);
    }

    @Override
    public void onCancelled() {
        jobFinished(jobParameters, false);
    }
}
