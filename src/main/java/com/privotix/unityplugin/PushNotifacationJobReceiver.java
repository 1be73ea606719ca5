/*
 * Turns an incoming broadcast with notification fields into a delayed JobScheduler job for
 * PushNotifacationJobService. onReceive checks the extras, copies them into a PersistableBundle
 * and takes from nextJobId an id that no pending job holds. The counter mJobId is static, is
 * shared across receiver instances in the process, and only grows.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.util.List;

public class PushNotifacationJobReceiver extends BroadcastReceiver {
    private static final String TAG = "PushNotifacationJobReceiver";
    private static int mJobId = 0;

    private static int nextJobId(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pending list is read once, and ids are checked against this snapshot. Example: with
        // pending ids 0, 1 and 3 and mJobId at 0, ids 0 and 1 are skipped, 2 is returned and
        // mJobId is left at 3, so an unchanged list next yields 4.
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        boolean taken = true;
        while (taken) {
            taken = false;
            for (JobInfo job : pending) {
                if (job.getId() == mJobId) {
                    taken = true;
                    mJobId++;
                    break;
                }
            }
        }
        // Post-increment returns the free id and moves the counter past it, so two calls in a row
        // never hand out the same id.
        return mJobId++;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            String name = extras.getString("name");
            String title = extras.getString("title");
            String body = extras.getString("body");
            String pic_addr = extras.getString("pic_addr");
            String pic_addr_local = extras.getString("pic_addr_local");
            String end_time = extras.getString("end_time");
            String test_id = extras.getString("test_id");
            String usr_label = extras.getString("usr_label");
            // Filter empty body
            if (body == null || body.length() == 0) {
                return;
            }
            // Title is required as well; a missing or empty title or body drops the broadcast
            // without scheduling anything.
            if (title == null || title.length() == 0) {
                return;
            }
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString("name", name);
            persistableBundle.putString("body", body);
            persistableBundle.putString("title", title);
            persistableBundle.putString("pic_addr", pic_addr);
            persistableBundle.putString("pic_addr_local", pic_addr_local);
            persistableBundle.putString("end_time", end_time);
            persistableBundle.putString("test_id", test_id);
            persistableBundle.putString("usr_label", usr_label);
            for (String key : new String[] {"style", "bigimage", "longbody", "channel_id", "sound", "linkurl"}) {
                persistableBundle.putString(key, extras.getString(key));
            }
            // getInt yields 0 when the sender put no priority.
            persistableBundle.putInt("priority", extras.getInt("priority"));
            ComponentName serviceName = new ComponentName(context.getPackageName(),
                    PushNotifacationJobService.class.getName());
            JobInfo.Builder builder = new JobInfo.Builder(
                    nextJobId(context),
                    serviceName);
            // The job becomes runnable after 5 seconds and must run by 6 seconds, even if other
            // constraints are unmet.
            builder.setMinimumLatency(5 * 1000);
            builder.setOverrideDeadline(6 * 1000);
            builder.setExtras(persistableBundle);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
            if (isOrderedBroadcast()) {
                setResultCode(Activity.RESULT_OK);
            }
        } catch (Exception e) {
            // Any exception ends the receive silently and is logged only when debug logging is on.
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onReceive,Exception :" + e);
            }
        }
    }
}
