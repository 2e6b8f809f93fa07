/*
 * Links PlanRequest and SiteDatabase. schedule queues the job behind a network condition,
 * onStartJob fetches the plan of one pending site, and the callback saves that site and tells the
 * scheduler whether to try again.
 */
package com.tesa.tesalocklibrary;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import app.booking.PlanRequest;
import app.booking.Site;
import app.booking.SiteDatabase;

/**
 * Retries the download of a site's pending plan once a network is available.
 */
public class JobDownloadCrossScript extends JobService {
    /**
     * Fixed, so scheduling again replaces any pending copy of this job instead of adding another
     * one.
     */
    private static final int JOB_ID = 1001;

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, JobDownloadCrossScript.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    /**
     * Nothing is done while another plan request runs or when no site waits for its plan. A
     * failed download asks for the job to run again.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        final Site site = SiteDatabase.getPendingCrossScriptSite(this);
        if (PlanRequest.getInFlight().get() || site == null) {
            // Returning false ends the job at once with no retry.
            return false;
        }
        PlanRequest request = new PlanRequest(site, site.getCrossScriptLink());
        request.setCallback(new PlanRequest.PlanCallback() {
            @Override
            public void onPlan(byte[] planData) {
                // An empty download keeps the site's existing plan, yet the site is still marked
                // loaded and its link cleared.
                if (planData.length > 0) {
                    site.setCrossScr(planData);
                }
                site.setHasLoadedCrossScript(true);
                site.setCrossScriptLink(null);
                SiteDatabase database = new SiteDatabase(JobDownloadCrossScript.this);
                database.saveSite(site);
                database.close();
                jobFinished(params, false);
            }

            @Override
            public void onError() {
                // true asks the scheduler to run the job again later.
                jobFinished(params, true);
            }
        });
        request.execute();
        // true keeps the job open until a callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks for a reschedule when the system stops the job before it finishes.
        return true;
    }
}
