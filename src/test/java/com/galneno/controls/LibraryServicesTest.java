package com.galneno.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.galneno.controls.dialogs.MessageDialog;
import com.galneno.controls.objects.Scheduler;
import com.galneno.controls.objects.ThreadAsync;
import com.galneno.controls.receivers.AdminReceiver;
import com.galneno.controls.statics.GPS;
import com.galneno.controls.statics.Kiosk;
import com.galneno.controls.statics.Share;
import com.galneno.controls.statics.Threads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

/** The library's service-like calls that the app itself does not make. */
@RunWith(RobolectricTestRunner.class)
public class LibraryServicesTest {

    static final List<String> scheduled_runs = new ArrayList<>();

    /** The job that the scheduled alarm names. */
    public static void ScheduledJob(String first, String second) {
        scheduled_runs.add(first + "," + second);
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void schedulerAlarmRunsTheNamedMethod() throws Exception {
        Intent job = new Intent(context, Scheduler.class)
                .putExtra("package", context.getPackageName())
                .putExtra("class", LibraryServicesTest.class.getName())
                .putExtra("method", "ScheduledJob")
                .putExtra("params", "[7, 8]");
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                PendingIntent.getBroadcast(context, 0, job, PendingIntent.FLAG_IMMUTABLE));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7,8"), scheduled_runs);
    }

    @Test
    public void gpsHandsTheNewLocationToItsCallback() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<Object> answers = new ArrayList<>();
        GPS.GetDevicePosition(context, msg -> answers.add(msg == null ? "failed" : msg.obj));
        // No last known location: an empty first answer, then the update.
        assertEquals(1, answers.size());
        assertEquals(null, answers.get(0));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.98);
        fix.setLongitude(23.73);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        assertEquals(37.98, ((Location) answers.get(1)).getLatitude(), 1e-9);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void kioskNeedsTheDeviceOwnerThenLocksTheTask() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        assertFalse(Kiosk.PrepareKioskMode(activity));
        assertFalse(Kiosk.EnableKioskMode(activity));

        shadowOf(policy).setActiveAdmin(admin);
        shadowOf(policy).setDeviceOwner(admin);
        assertTrue(Kiosk.PrepareKioskMode(activity));
        assertTrue(Kiosk.EnableKioskMode(activity));
        ActivityManager activities = context.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activities.getLockTaskModeState());
        assertTrue(Kiosk.DisableKioskMode(activity));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activities.getLockTaskModeState());

        // Enabling the admin makes the set activity the persistent home.
        AdminReceiver.SetHomeActivityClass(Activity.class);
        new AdminReceiver().onEnabled(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> homes = new ArrayList<>();
        shadowOf(context.getPackageManager()).getPersistentPreferredActivities(filters, homes, context.getPackageName());
        assertEquals(List.of(new ComponentName(context, Activity.class)), homes);
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void shareStartsTheChooserWithTheContent() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Share.ShareContent(activity, "Title", "Subject", "Body", "<b>Body</b>", "a@shop.example", "210");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"a@shop.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void messageDialogShowsAndItsButtonRunsTheCallback() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        boolean[] pressed = {false};
        MessageDialog dialog = new MessageDialog(activity, "Question", "Go on?")
                .SetPositiveButton("Yes", () -> pressed[0] = true);
        dialog.Refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("Question", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Yes", ((TextView) dialog.findViewById(R.id.dialog_button_positive_text)).getText().toString());

        dialog.findViewById(R.id.dialog_button_positive).performClick();
        assertTrue(pressed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void threadAsyncRunsInTheBackgroundThenOnTheUiUnlessTheBackgroundFails() {
        List<String> steps = new ArrayList<>();
        Thread main = Thread.currentThread();
        ThreadAsync task = new ThreadAsync(() -> steps.add("background " + (Thread.currentThread() != main)),
                () -> steps.add("ui " + (Thread.currentThread() == main)));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AppHost.waitFor(() -> steps.size() == 2, 10000);
        assertEquals(List.of("background true", "ui true"), steps);

        ThreadAsync failing = new ThreadAsync(() -> { throw new IllegalStateException("stop"); },
                () -> steps.add("ui after a failure"));
        failing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AppHost.waitFor(() -> failing.getStatus() == AsyncTask.Status.FINISHED, 10000);
        assertEquals(2, steps.size());
        assertFalse(Threads.running_threads.contains(task) || Threads.running_threads.contains(failing));
    }
}
