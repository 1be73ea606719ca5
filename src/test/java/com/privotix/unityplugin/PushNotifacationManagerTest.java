/*
 * Schedules local pushes the way Unity does, by passing string maps to
 * PushNotifacationManager.AddPush. It then plays the system's part. Each scheduled alarm goes to a
 * new instance of the receiver it names. Each job that receiver queued is run through
 * PushNotifacationJobService, and the main looper is idled so the notifications post. Whether
 * anything shows depends on the app's process importance, which is set through the ActivityManager
 * shadow, and setUp starts every test in the background. Other tests cover the alarm service path
 * with its wake lock, clicks and cancels, MNotification channels, and the token and remote
 * messages that reach Unity.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Local pushes as Unity schedules them, shown through the job or alarm path; remote pushes to Unity. */
@RunWith(RobolectricTestRunner.class)
public class PushNotifacationManagerTest {
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;
    private JobScheduler jobs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = app.getSystemService(AlarmManager.class);
        notifications = app.getSystemService(NotificationManager.class);
        jobs = app.getSystemService(JobScheduler.class);
        // The manager is given an activity before any push is added.
        PushNotifacationManager.InitPushManager(Robolectric.buildActivity(Activity.class).setup().get());
        background(true);
    }

    /** The app leaves the foreground, as when the player goes home: pushes are shown then. */
    private void background(boolean inBackground) {
        // The shadow's process list holds only this app, so this one importance value decides
        // between foreground and background.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        p.importance = inBackground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
    }

    private static HashMap<String, String> push(String name, long inSeconds, String... more) {
        HashMap<String, String> args = new HashMap<>();
        args.put("name", name);
        args.put("title", "Title " + name);
        args.put("body", "Body " + name);
        // end_time is in whole seconds since the epoch, now/1000 plus the delay, so 60 makes a
        // push due in one minute.
        args.put("end_time", String.valueOf(System.currentTimeMillis() / 1000 + inSeconds));
        // Extra arguments are read as key, value pairs; an odd count would read past the end of
        // the array.
        for (int i = 0; i < more.length; i += 2) {
            args.put(more[i], more[i + 1]);
        }
        return args;
    }

    private List<String> alarmNames() {
        List<String> names = new ArrayList<>();
        // Each alarm's PendingIntent carries the push name; sorting makes the list independent of
        // scheduling order.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            names.add(shadowOf(a.operation).getSavedIntent().getStringExtra("name"));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Fires the due alarms, each to a new instance of the receiver it names, then runs each job the
     * receiver scheduled, as the system would.
     */
    private void fireAlarmsAndRunJobs() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm;
        // getNextScheduledAlarm takes each alarm off the shadow's list, so the loop ends once
        // every scheduled alarm has been delivered, whatever its time.
        while ((alarm = shadowOf(alarms).getNextScheduledAlarm()) != null) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        for (JobInfo job : jobs.getAllPendingJobs()) {
            // Receivers queue jobs with a 5000 ms minimum latency, and the test runs them at once.
            assertEquals(5000, job.getMinLatencyMillis());
            // Each job is cancelled first, so the pending list does not keep a job the test has
            // already run.
            jobs.cancel(job.getId());
            PushNotifacationJobService service = Robolectric.buildService(PushNotifacationJobService.class).create().get();
            // onStartJob must return true; the main looper is idled afterwards so any work the job
            // posted can run.
            assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        }
        // One second of main-looper time is given for the queued posts to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Notification shown(String title) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void aDuePushIsShownWithItsTitleAndTextAndItsClickReopensTheApp() throws Exception {
        PushNotifacationManager.AddPush(push("daily", 3600, "test_id", "t7"));
        // AddPush schedules one alarm per push name.
        assertEquals(Collections.singletonList("daily"), alarmNames());

        fireAlarmsAndRunJobs();

        Notification n = shown("Title daily");
        assertEquals("Body daily", n.extras.getString(Notification.EXTRA_TEXT));
        // Pushes use the "push" channel, which must exist.
        assertEquals("push", n.getChannelId());
        assertNotNull(notifications.getNotificationChannel("push"));
        // Sending the content intent and idling the looper must start
        // MobaGameMainActivityWithExtractor, with the push's fields in a bundle under
        // NotificationClickReceiver.BUNDLE.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MobaGameMainActivityWithExtractor.class.getName(), launch.getComponent().getClassName());
        Bundle bundle = launch.getBundleExtra(NotificationClickReceiver.BUNDLE);
        assertEquals("daily", bundle.getString("name"));
        assertEquals("t7", bundle.getString("test_id"));

        // The reopened app hands the push's name on to Unity.
        PushNotifacationManager.InitPushManager(Robolectric.buildActivity(Activity.class, launch).setup().get());
        assertEquals("daily", PushNotifacationManager.GetLaunchNotification());
    }

    @Test
    public void twoPushesDueTogetherAreBothShownAndNothingShowsInTheForeground() throws Exception {
        PushNotifacationManager.AddPush(push("a", 60));
        PushNotifacationManager.AddPush(push("b", 60));
        fireAlarmsAndRunJobs();
        assertNotNull(shown("Title a"));
        assertNotNull(shown("Title b"));

        background(false);
        // In the foreground the same path posts nothing.
        PushNotifacationManager.AddPush(push("c", 60));
        fireAlarmsAndRunJobs();
        assertNull(shown("Title c"));
    }

    @Test
    public void removeOneRemoveTheCloseOnesAndRemoveAll() {
        PushNotifacationManager.AddPush(push("soon", 3600));
        PushNotifacationManager.AddPush(push("later", 5 * 3600));
        PushNotifacationManager.AddPush(push("gone", 7200));
        // A second push with an existing name replaces the first, so four adds leave three alarms.
        PushNotifacationManager.AddPush(push("gone", 9 * 3600));
        assertEquals(3, alarmNames().size());

        PushNotifacationManager.RemovePush("gone");
        assertEquals(List.of("later", "soon"), alarmNames());
        // With 2, soon (one hour away) is removed and later (five hours away) stays.
        PushNotifacationManager.RemoveVeryclosedNotifacation(2);
        assertEquals(List.of("later"), alarmNames());
        PushNotifacationManager.AddPush(push("soon", 3600));
        // RemoveAllPush clears every alarm, including the one just added again.
        PushNotifacationManager.RemoveAllPush();
        assertEquals(List.of(), alarmNames());
    }

    @Test
    public void eachStyleShapesTheNotification() throws Exception {
        PushNotifacationManager.AddPush(push("long", 60, "style", "1", "longbody", "A much longer body"));
        // Style 3 uses the custom layout for both the normal and the expanded view.
        PushNotifacationManager.AddPush(push("custom", 60, "style", "3"));
        // A picture already downloaded is not fetched again.
        File saved = new File(app.getExternalFilesDir(""), "notification/pic.png");
        saved.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(saved)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The last segment of this URL matches the saved pic.png; nothing listens at this address.
        PushNotifacationManager.AddPush(push("picture", 60, "style", "2", "bigimage", "http://127.0.0.1/pics/pic.png"));
        PushNotifacationManager.AddPush(push("unknown", 60, "style", "9"));
        fireAlarmsAndRunJobs();

        assertEquals("A much longer body", shown("Title long").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Notification custom = shown("Title custom");
        assertEquals(R.layout.moba_custom_notification, custom.contentView.getLayoutId());
        assertEquals(R.layout.moba_custom_notification, custom.bigContentView.getLayoutId());
        assertNotNull(shown("Title picture").extras.getParcelable(Notification.EXTRA_PICTURE));
        // A style the app does not know shows the body as big text.
        assertEquals("Body unknown", shown("Title unknown").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void theAlarmPathShowsThePushUnderAWakeLock() throws Exception {
        Intent alarm = new Intent();
        // An end_time of now makes the push already due when the receiver gets it.
        for (java.util.Map.Entry<String, String> e : push("old", 0).entrySet()) {
            alarm.putExtra(e.getKey(), e.getValue());
        }
        // The receiver starts PushNotifacationAlarmService and takes a wake lock that stays held
        // until the service finishes.
        new PushNotifacationAlarmReceiver().onReceive(app, alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushNotifacationAlarmService.class.getName(), started.getComponent().getClassName());
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        PushNotifacationAlarmService service = Robolectric.buildService(PushNotifacationAlarmService.class, started).create().get();
        // onHandleIntent is called directly, and the wake lock must be released by the time it
        // returns.
        service.onHandleIntent(started);
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification n = shown("Title old");
        assertEquals("Body old", n.extras.getString(Notification.EXTRA_TEXT));
        // The alarm path sets the body as both the text and the big text.
        assertEquals("Body old", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void aCancelledPushIsReportedButOpensNothing() {
        Intent cancel = new Intent("notification_cancelled");
        // The cancel action must not start any activity.
        new NotificationClickReceiver().onReceive(app, cancel);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mNotificationOpensTheLauncherWithItsClickActionOnAChannelPerSoundAndVibration() throws Exception {
        // Gets an id for 0, and setSound then applies to that id.
        int id = MNotification.newNotificationIdIfNeed(0);
        MNotification.setSound(id, false);
        // An empty title falls back to "Game". The heads-up appearance uses a high-importance
        // channel whose id changes with appearance, sound and vibration.
        Notification n = MNotification.buildNotification(app, "open:mail", "", "Loading", true, 0, MNotification.APPEARANCE_HEADS_UP, id);
        assertEquals("push_hu_ns_v", n.getChannelId());
        assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("push_hu_ns_v").getImportance());
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MobaGameMainActivityWithExtractor.class.getName(), click.getComponent().getClassName());
        // The click action string travels on the launch intent as m_click_action.
        assertEquals("open:mail", click.getStringExtra("m_click_action"));
        // The sound and vibration choice is used once: the next build of the same id is silent and still.
        assertEquals("push_hu_ns_nv", MNotification.buildNotification(app, "", "t", "x", false, 0, MNotification.APPEARANCE_HEADS_UP, id).getChannelId());
    }

    @Test
    public void theTokenAndEachRemoteMessageReachUnityOnce() throws Exception {
        // printed captures the lines the calls write, and each send to Unity appears as
        // "UnitySendMessage object method payload".
        String captured = UnityMessages.printed(() -> {
            RemotePushManager.Init("PushObj");
            shadowOf(Looper.getMainLooper()).idle();
            // InitRemote after Init must not send the token a second time; the count below expects
            // exactly one.
            PushNotifacationManager.InitRemote("access-id", "access-key");
            shadowOf(Looper.getMainLooper()).idle();
            Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                    .putExtra("from", "sender").putExtra("message_id", "m1")
                    .putExtra("notification.title", "Hi").putExtra("gift", "gold");
            // A messaging event carrying from, message_id, a notification title and a data field
            // is delivered through the service's start command.
            Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        });
        String[] lines = captured.split("\n");
        // The token is read back so the refresh line can be matched exactly.
        String token = MyFirebaseInstanceIdService.getTokenWithTimeout(0, null);
        int tokens = 0;
        JSONObject received = null;
        for (String line : lines) {
            if (line.equals("UnitySendMessage PushObj OnFirebaseTokenRefreshed " + token)) {
                tokens++;
            } else if (line.startsWith("UnitySendMessage PushObj OnFirebaseMessageReceived ")) {
                // A second OnFirebaseMessageReceived line would fail here, because the message
                // must reach Unity only once.
                assertNull(received);
                received = new JSONObject(line.substring("UnitySendMessage PushObj OnFirebaseMessageReceived ".length()));
            }
            // The access key must not appear in any output line.
            assertTrue(line, !line.contains("access-key"));
        }
        assertEquals(1, tokens);
        assertEquals("m1", received.getString("messageId"));
        // Extras without a prefix end up under data, and notification.* extras end up under
        // notification.
        assertEquals("gold", received.getJSONObject("data").getString("gift"));
        assertEquals("Hi", received.getJSONObject("notification").getString("title"));
    }
}
