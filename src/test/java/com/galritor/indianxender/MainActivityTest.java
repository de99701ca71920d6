/*
 * Drives TI_MainActivity under Robolectric: launch, the day-old refresh rule, the delayed rating
 * reminder, the grid's rows, sharing an APK copy, and removing an app after a result. The static
 * helpers are shared with ApplistServiceTest and AppLauncher. waitFor pumps the main looper while
 * background work finishes, install registers packages, and launchAndRefresh runs the service the
 * activity asks for. Each test gets a fresh application, so the app_save preferences and the
 * package list start empty.
 */
package com.galritor.indianxender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import unnamed.AppDatabaseHelper;
import unnamed.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs what the main looper has queued until the condition holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A thousand passes of a 10 ms sleep give about ten seconds, plus the time the looper work
        // takes; idling on each pass delivers results posted from background threads.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // fail throws AssertionError, so a timeout fails the calling test.
        fail("timed out");
    }

    /** Installs a package with its label in Robolectric's package manager. */
    static void install(String packageName, String label, int versionCode, String versionName, String apkPath,
            int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the app a label with no resources. sourceDir need not exist,
        // which the tests use to make a copy fail.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The rows that the grid shows, by package name. */
    static Map<String, TI_ListItem> rows(TI_MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.dummyfrag_scrollableview);
        Map<String, TI_ListItem> rows = new HashMap<>();
        // Only rows laid out as child views count; a duplicate package text keeps the last row.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TI_ListItem row = (TI_ListItem) grid.getChildAt(i);
            rows.put(row.packageNameView.getText().toString(), row);
        }
        return rows;
    }

    /** Launches the app on an empty cache and runs the service that it starts, as a device would. */
    static ActivityController<TI_MainActivity> launchAndRefresh(String shownPackage) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // setup runs create, start and resume.
        ActivityController<TI_MainActivity> controller = Robolectric.buildActivity(TI_MainActivity.class).setup();
        // getNextStartedService takes the activity's start request off the queue; runService then
        // builds its own instance instead of using that intent.
        waitFor(() -> shadowOf(app).getNextStartedService() != null);
        ApplistServiceTest.runService();
        waitFor(() -> rows(controller.get()).containsKey(shownPackage));
        return controller;
    }

    /**
     * 86,400,000 milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app_save", 0);

    @Test
    public void launchShowsTheGridPageAndStartsTheServiceOnAnEmptyCache() throws Exception {
        TI_MainActivity activity = Robolectric.buildActivity(TI_MainActivity.class).setup().get();

        // On a fresh launch there is one pager page, three grid columns, and a visible progress
        // bar while nothing is cached.
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        assertEquals("Downloaded Apps", activity.viewPager.getAdapter().getPageTitle(0));
        RecyclerView grid = activity.findViewById(R.id.dummyfrag_scrollableview);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("apps_refresh"));
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(prefs.contains("version") && prefs.contains("first_launch"));

        // peek leaves the intent queued, so get can read it next.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TI_ApplistService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aRefreshOlderThanADayShowsTheDialogAndStartsTheService() {
        AppInfo cached = new AppInfo();
        cached.packageName = "com.example.cached";
        // One cached app makes the cache non-empty, leaving the refresh time to decide.
        new AppDatabaseHelper(app).saveInstalledApps(new ArrayList<>(Collections.singletonList(cached)));

        // Refreshed half a day ago: no dialog and no service start.
        prefs.edit().putLong("refresh", System.currentTimeMillis() - DAY / 2).commit();
        TI_MainActivity recent = Robolectric.buildActivity(TI_MainActivity.class).setup().get();
        assertFalse(recent.progressDialog.isShowing());
        assertNull(shadowOf(app).getNextStartedService());

        // Refreshed a day and a second ago: the dialog shows and the service starts.
        prefs.edit().putLong("refresh", System.currentTimeMillis() - DAY - 1000).commit();
        TI_MainActivity stale = Robolectric.buildActivity(TI_MainActivity.class).setup().get();
        assertTrue(stale.progressDialog.isShowing());
        assertEquals("Refreshing apps…", shadowOf(stale.progressDialog).getMessage());
        assertEquals(TI_ApplistService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aLoadFinishedMessageStillQueuedAtDestroyIsDropped() {
        ActivityController<TI_MainActivity> controller = Robolectric.buildActivity(TI_MainActivity.class).setup();
        // Message 4 is queued but not run before destroy. The test has no assertions and passes if
        // idling afterwards throws nothing.
        controller.get().uiHandler.sendEmptyMessage(4);

        controller.destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Launches with the given prefs, waits four seconds and returns rating_reminder, or -1. */
    private long reminderAfterLaunch(long firstLaunchAgo, long reminderAgo, boolean rated, boolean destroy) {
        long now = System.currentTimeMillis();
        // clear() drops every key from earlier calls; a negative reminderAgo leaves
        // rating_reminder unset.
        SharedPreferences.Editor editor = prefs.edit().clear().putLong("first_launch", now - firstLaunchAgo)
                .putBoolean("rated", rated);
        if (reminderAgo >= 0) {
            editor.putLong("rating_reminder", now - reminderAgo);
        }
        editor.commit();
        ActivityController<TI_MainActivity> controller = Robolectric.buildActivity(TI_MainActivity.class).setup();
        if (destroy) {
            controller.destroy();
        }
        // Runs main-looper work due within the next four seconds, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return prefs.getLong("rating_reminder", -1);
    }

    @Test
    public void ratingReminderIsRecordedFourSecondsAfterLaunchOnlyWhenDue() {
        long now = System.currentTimeMillis();
        // Cases in order: a first launch now, never reminded, gives nothing; a first launch two
        // days ago gives a new reminder at or after now; rated, or destroyed before four seconds,
        // gives nothing; a reminder three days old is renewed; one a day old is kept, so the value
        // stays near now minus a day, below now minus half a day.
        assertEquals(-1, reminderAfterLaunch(0, -1, false, false));
        assertTrue(reminderAfterLaunch(2 * DAY, -1, false, false) >= now);
        assertEquals(-1, reminderAfterLaunch(2 * DAY, -1, true, false));
        assertEquals(-1, reminderAfterLaunch(2 * DAY, -1, false, true));
        assertTrue(reminderAfterLaunch(5 * DAY, 3 * DAY, false, false) >= now);
        assertTrue(reminderAfterLaunch(5 * DAY, DAY, false, false) < now - DAY / 2);
    }

    @Test
    public void reloadShowsTheUserAppsWithNameAndSize() throws Exception {
        File apk = new File(app.getFilesDir(), "user.apk");
        // 2048 bytes show as Size: 2 KB, 2048 / 1024; the system app shares the file but stays
        // hidden.
        Files.write(apk.toPath(), new byte[2048]);
        install("com.example.user", "User App", 7, "7.0", apk.getPath(), 0);
        install("com.example.system", "System App", 1, "1.0", apk.getPath(), ApplicationInfo.FLAG_SYSTEM);

        TI_MainActivity activity = launchAndRefresh("com.example.user").get();

        assertEquals("Reloading Apps...", ShadowToast.getTextOfLatestToast());
        // After loading, the progress bar is gone from the layout, not just hidden.
        assertNull(activity.findViewById(R.id.progress_bar));
        TI_ListItem row = rows(activity).get("com.example.user");
        assertEquals("User App", row.appNameView.getText().toString());
        assertEquals("Size: 2 KB", row.versionView.getText().toString());
        assertFalse(rows(activity).containsKey("com.example.system"));
    }

    /** Taps the app's row, then the dialog's share card. */
    private static void share(TI_MainActivity activity, String packageName) {
        rows(activity).get(packageName).performClick();
        // Idling lets the row's dialog show before its share card is tapped.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_apk).performClick();
    }

    @Test
    public void shareSendsACopyOfTheApkThroughTheChooserOnlyWithStorageMounted() throws Exception {
        File apk = new File(app.getFilesDir(), "installed.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes());
        install("com.example.myapp", "My App", 12, "1.2", apk.getPath(), 0);
        install("com.example.unreadable", "Unreadable", 1, "1.0", "/data/app/missing.apk", 0);
        ActivityController<TI_MainActivity> controller = launchAndRefresh("com.example.myapp");
        TI_MainActivity activity = controller.get();
        // Drops activities started during launch, so only the share's shows below.
        shadowOf(activity).clearNextStartedActivities();

        // Storage isn't marked mounted yet, so share shows the snackbar and starts nothing.
        share(activity, "com.example.myapp");
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("External media unmounted", ((TextView) activity.findViewById(
                com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        share(activity, "com.example.myapp");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        // The receiver gets read permission on the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The copy is named like the backups: My App, 12 and 1.2 give MyApp-12-v1.2.apk.
        assertTrue(stream.getPath().endsWith("/MyApp-12-v1.2.apk"));
        // Reading the content URI yields the bytes of the installed APK.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals("apk bytes", new String(in.readAllBytes()));
        }

        // A copy that fails shares nothing.
        share(activity, "com.example.unreadable");
        // SERIAL_EXECUTOR runs tasks one after another, so once this latch opens, a copy task
        // queued there earlier has ended; idling then delivers its outcome.
        CountDownLatch copyTried = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(copyTried::countDown);
        copyTried.await();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After a rotation the grid comes back and the rebuilt dialog shares the selected app.
        rows(activity).get("com.example.myapp").performClick();
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity, as a configuration change does.
        TI_MainActivity rotated = controller.recreate().get();
        waitFor(() -> rows(rotated).containsKey("com.example.myapp"));
        // The latest dialog is the one the rebuilt activity shows for the app selected before
        // rotation.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_apk).performClick();
        waitFor(() -> shadowOf(rotated).peekNextStartedActivity() != null);
        send = shadowOf(rotated).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/MyApp-12-v1.2.apk"));
    }

    @Test
    public void aReturnedResultRemovesTheSelectedAppFromTheGrid() throws Exception {
        install("com.example.gone", "Gone App", 1, "1.0", "/data/app/gone.apk", 0);
        TI_MainActivity activity = launchAndRefresh("com.example.gone").get();
        rows(activity).get("com.example.gone").performClick();

        // Request code 1 with RESULT_OK and no data removes the selected row.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        waitFor(() -> !rows(activity).containsKey("com.example.gone"));
    }
}
