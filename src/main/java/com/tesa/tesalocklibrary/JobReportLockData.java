/*
 * Loads all stored reports, sends them in one OpeningsRequest and removes them only after a
 * success, so a failed upload leaves them in place for the next run.
 */
package com.tesa.tesalocklibrary;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import app.booking.OpeningsRequest;
import app.booking.SiteDatabase;

import java.util.ArrayList;

/**
 * Uploads the stored opening reports once a network is available, and deletes them when the
 * server took them.
 */
public class JobReportLockData extends JobService {
    /**
     * Differs from the plan job's id, so both jobs can be pending at the same time.
     */
    private static final int JOB_ID = 1002;

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, JobReportLockData.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean onStartJob(final JobParameters params) {
        // The report type is internal to the library, so the list is handled as it comes.
        final ArrayList reports = SiteDatabase.loadReports(this);
        if (reports.isEmpty()) {
            return false;
        }
        OpeningsRequest request = new OpeningsRequest(reports);
        request.setCallback(new OpeningsRequest.OpeningsCallback() {
            @Override
            public void onSuccess() {
                // Deletes exactly the reports that were sent, so any report stored after loading
                // stays for a later run.
                SiteDatabase.deleteReports(JobReportLockData.this, reports);
                jobFinished(params, false);
            }

            @Override
            public void onFailure() {
                // The reports are kept, and the job asks to be run again.
                jobFinished(params, true);
            }
        });
        request.execute();
        // The job stays open until a callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
