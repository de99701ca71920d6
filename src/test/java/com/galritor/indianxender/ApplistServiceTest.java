/*
 * Tests the app's refresh service end to end in Robolectric. Packages go into the package manager
 * through MainActivityTest.install, backup APKs are built with aapt, and runService runs the
 * service until it stops itself. One test checks which backups get replaced; the other checks what
 * the refresh saves, broadcasts and schedules.
 */
package com.galritor.indianxender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppDatabaseHelper;
import unnamed.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class ApplistServiceTest {

    /** Runs the service as a device would and waits until it stops itself. */
    static TI_ApplistService runService() throws InterruptedException {
        // Only create() is called, with no start command, and the service's work must end in
        // stopSelf for the wait to finish.
        TI_ApplistService service = Robolectric.buildService(TI_ApplistService.class).create().get();
        MainActivityTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Makes a real APK with aapt, as getPackageArchiveInfo parses it. */
    private static File makeApk(File folder, String name, String packageName, int versionCode) throws Exception {
        // The manifest goes in a sibling folder named after the APK, outside the backup folder, so
        // that folder holds only APK files.
        File manifest = new File(new File(folder.getParentFile(), name), "AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" />")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(folder, name);
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // Needs aapt on the PATH and framework-res at this path; any non-zero exit fails the test.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    @Test
    public void backupRefreshReplacesOnlyBackupsOlderThanTheInstalledApp() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "App_Backup");
        folder.mkdirs();
        File installedApk = new File(folder.getParentFile(), "installed.apk");
        Files.write(installedApk.toPath(), "installed bytes".getBytes(StandardCharsets.UTF_8));
        // Old has v2 installed and a v1 backup, and same has v3 both ways. Unreadable has an older
        // backup, but its installed APK path doesn't exist.
        MainActivityTest.install("com.example.old", "Old App", 2, "2.0", installedApk.getPath(), 0);
        MainActivityTest.install("com.example.same", "Same App", 3, "3.0", installedApk.getPath(), 0);
        File older = makeApk(folder, "old.apk", "com.example.old", 1);
        File same = makeApk(folder, "same.apk", "com.example.same", 3);
        MainActivityTest.install("com.example.unreadable", "Unreadable", 2, "2.0", "/data/app/missing.apk", 0);
        File unreadable = makeApk(folder, "unreadable.apk", "com.example.unreadable", 1);

        // With auto update off, the first run leaves the older backup in place.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_auto_update", false).commit();
        runService();
        assertTrue(older.exists());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_auto_update", true).commit();
        runService();
        // With it on, the v1 backup goes and a copy of the installed APK takes its place. The copy
        // is named from the label without spaces, the version code, and v plus the version name:
        // Old App, 2 and 2.0 give OldApp-2-v2.0.apk.
        assertFalse(older.exists());
        assertEquals("installed bytes", new String(Files.readAllBytes(
                new File(folder, "OldApp-2-v2.0.apk").toPath()), StandardCharsets.UTF_8));
        assertTrue(same.exists());
        assertTrue(unreadable.exists());
        // Three files: the new copy, the equal-version backup, and the backup whose installed APK
        // couldn't be read.
        assertEquals(3, folder.list().length);
    }

    @Test
    public void refreshSavesTheInstalledAppsBroadcastsAndStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Two packages, one carrying FLAG_SYSTEM, which the saved row shows as systemApp 1.
        MainActivityTest.install("com.example.user", "User App", 7, "7.0", "/data/app/user.apk", 0);
        MainActivityTest.install("com.example.system", "System App", 1, "1.0", "/system/app/system.apk",
                ApplicationInfo.FLAG_SYSTEM);

        TI_ApplistService service = runService();

        // The service ran in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Map<String, AppInfo> saved = new HashMap<>();
        for (AppInfo appInfo : new AppDatabaseHelper(app).loadInstalledApps()) {
            saved.put(appInfo.packageName, appInfo);
        }
        AppInfo user = saved.get("com.example.user");
        assertEquals("User App", user.title);
        assertEquals("/data/app/user.apk", user.apkPath);
        assertEquals(7, user.versionCode);
        assertEquals("7.0", user.versionName);
        assertEquals(0, user.systemApp);
        // The saved size is still -1, the unread default.
        assertEquals(-1, user.size);
        assertEquals(1, saved.get("com.example.system").systemApp);
        assertEquals("free.applistService.APPS_LOADED", shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().get(0).getAction());
        assertTrue(app.getSharedPreferences("app_save", 0).contains("refresh"));
        // The next alarm must fall at 1 o'clock on the following day.
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
        assertEquals(1, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + 1, alarm.get(Calendar.DAY_OF_YEAR));
    }
}
