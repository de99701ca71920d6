/*
 * Rebuilds the cached list of installed apps in a foreground service and, when the auto-update
 * preference is on, refreshes backup APKs that are older than the installed version. onCreate
 * shows the notification, arms an alarm for 01:00 the next day that starts this service again, and
 * starts an AppLoaderThread. That thread reads every installed package into AppInfo records and
 * saves them through AppDatabaseHelper. It then broadcasts APPS_LOADED, stamps the refresh time in
 * the app_save preferences, may run updateBackups, and stops the service. updateBackups fills
 * backupEntries and installedApps before it compares version codes.
 */
package com.galritor.indianxender;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import unnamed.AppDatabaseHelper;
import unnamed.AppInfo;
import unnamed.BackupEntry;
import unnamed.BackupPaths;

public class TI_ApplistService extends Service {

    // Android service that refreshes the cached installed app list once a day
    ArrayList<BackupEntry> backupEntries = new ArrayList<>();
    /**
     * Set by updateBackups before loadBackupFiles reads it, so that order of calls is required.
     */
    String backupFolder = null;
    /**
     * Keyed by package name; updateBackups looks up each backup entry here to find whether its app
     * is still installed.
     */
    HashMap<String, ApplicationInfo> installedApps = new HashMap<>();
    BroadcastReceiver refreshReceiver;
    PackageManager packageManager;
    /**
     * Time of onCreate; the loader thread's first log measures the delay from here until loading
     * starts.
     */
    long startTime;

    /**
     * Copies inputPath to outputPath through a 1000-byte buffer, truncating any existing output
     * file; a FileNotFoundException or IOException is printed and gives false, and true means both
     * streams were closed after the copy.
     */
    private boolean copyFile(String inputPath, String outputPath) {
        File src = new File(inputPath);
        File dst = new File(outputPath);
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(src);
            byte[] buffer = new byte[1000];
            FileOutputStream outputStream = new FileOutputStream(dst);
            int bytesRead = inputStream.read(buffer, 0, 1000);
            do {
                outputStream.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer, 0, 1000);
            } while (bytesRead > 0);
            outputStream.close();
            inputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the ongoing notification that startForeground needs while the service runs; its
     * channel ID matches the channel that TI_MainActivity creates on API 26 and later.
     */
    private Notification buildForegroundNotification(){
        NotificationCompat.Builder b=new NotificationCompat.Builder(this);
        b.setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.refreshing_apps))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic_launcher))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setChannelId("apps_refresh")
                .setColor(14768981);

        return b.build();
    }

    // Schedules the daily refresh via AlarmManager + this Service
    private void scheduleDailyAlarm() {
        Intent intent = new Intent(this, TI_ApplistService.class);
        // Request code 1 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // each new alarm replaces the one set before rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        // Seconds and milliseconds are left as they are: a call at 15:30:12 on one day sets the
        // alarm to 01:00:12 on the next.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // RTC_WAKEUP wakes the device at that wall-clock time; when it fires, startService
            // runs onCreate again only if the service is not already alive.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }

    // Scans the backup folder for APK files
    private void loadBackupFiles() {
        // Clearing first keeps a second run from listing the same files twice.
        backupEntries.clear();
        File backupFolder = new File(this.backupFolder);
        String[] backupFiles = backupFolder.list();

        if (backupFiles != null) {
            for (String backupFile : backupFiles) {
                // Any file that cannot be parsed as a package archive, such as a non-APK, yields
                // null and is logged rather than listed.
                PackageInfo apkInfo = packageManager.getPackageArchiveInfo(this.backupFolder + "/" + backupFile, PackageManager.GET_ACTIVITIES);

                if (apkInfo != null) {
                    backupEntries.add(new BackupEntry("", apkInfo.packageName, this.backupFolder + "/" + backupFile, apkInfo.versionCode));
                } else {
                    Log.d("ApplistService", "file: " + backupFile);
                }
            }
        }

        if (backupFiles != null) {
            // The count is of every name in the folder, including those skipped above.
            Log.d("ApplistService", "Update Service : Backup count: " + backupFiles.length);
        } else {
            Log.d("ApplistService", "Update Service : Problem loading backup files");
        }
    }

    // Builds a map of installed packages for fast lookup
    private void loadInstalledApps() {
        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(PackageManager.GET_ACTIVITIES);
        int n = applicationInfos.size();
        for (int i = 0; i < n; i++) {
            ApplicationInfo applicationInfo = applicationInfos.get(i);
            // put replaces any entry already stored under the same package name.
            installedApps.put(applicationInfo.packageName, applicationInfo);
        }
    }

    // Updates backup APK files when the user has a newer version installed
    public void updateBackups() {
        Log.d("ApplistService", "updating backup...");
        backupFolder = BackupPaths.getBackupFolder(this);
        // Both loads must finish before the loop below, which reads backupEntries and
        // installedApps.
        loadBackupFiles();
        loadInstalledApps();

        int updateCount = 0;
        for (BackupEntry entry : backupEntries) {
            // A backup of an app that is no longer installed finds no entry and is left untouched.
            ApplicationInfo installedAppInfo = installedApps.get(entry.packageName);
            if (installedAppInfo != null) {
                try {
                    PackageInfo installedPackageInfo = packageManager.getPackageInfo(entry.packageName, PackageManager.GET_CONFIGURATIONS);
                    // The installed versionCode is compared with the one read from the backup
                    // archive; installed 12 against backup 10 makes a new copy, while an equal or
                    // lower code skips it.
                    if (installedPackageInfo.versionCode > entry.versionCode) {
                        File backupApkFile = new File(entry.filePath);

                        String appName = packageManager.getApplicationLabel(installedAppInfo).toString();
                        // Spaces and slashes are stripped from the label, so the copy stays in the
                        // folder. "My App" with versionCode 12 and versionName "1.2" gives
                        // "MyApp-12-v1.2.apk".
                        String newFilePath = backupFolder + "/" + appName.replace(" ", "").replace("/", "") + "-" + installedPackageInfo.versionCode + "-v" + installedPackageInfo.versionName + ".apk";
                        // The entry now points at the new name even if the copy below fails.
                        entry.filePath = newFilePath;
                        // The old file is deleted under its old name only once the new copy is
                        // written, and kept when the copy fails or took that same name.
                        if (copyFile(installedAppInfo.sourceDir, entry.filePath)) {
                            if (!backupApkFile.equals(new File(newFilePath))) {
                                backupApkFile.delete();
                            }
                            updateCount++;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("ApplistService", "backup apps updated : " + updateCount);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ApplistService", "onBind");
        // Returning null means no client can bind; the service runs only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("ApplistService", "onCreate");
        // Set before the loader thread starts, since the thread reads packageManager at once.
        packageManager = getPackageManager();
        startTime = System.currentTimeMillis();

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("ApplistService", intent.getAction());
                new AppLoaderThread().start();
            }
        };

        //Build the notification for the foreground service
        Notification notification = buildForegroundNotification();
        // Runs the service in the foreground with notification ID 100, so the system is far less
        // likely to stop it while the list is rebuilt.
        startForeground(100, notification);

        // Each creation arms the next day's alarm, which starts this service again and so repeats
        // the cycle daily.
        scheduleDailyAlarm();
        new AppLoaderThread().start();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("ApplistService", "onDestroy");
        super.onDestroy();
    }

    // Worker thread that queries installed apps and persists them
    class AppLoaderThread extends Thread {

        @Override
        public void run() {
            // String literals are interned, so every AppLoaderThread locks the same object and two
            // loads never overlap.
            synchronized ("mutex") {
                Log.d("ApplistService", "started loading: " + (System.currentTimeMillis() - startTime));
                // This local shadows the field, so the logs below time the load itself rather than
                // the wait since onCreate.
                long startTime = System.currentTimeMillis();
                // Also shadows the installedApps field; this list holds every application the
                // query returns.
                List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                Log.d("ApplistService", "Loaded : " + (System.currentTimeMillis() - startTime) + " count: " + installedApps.size());

                int appCount = installedApps.size();
                ArrayList<AppInfo> listCache = new ArrayList<>(appCount);
                for (int i = 0; i < appCount; i++) {
                    AppInfo appInfo = new AppInfo();
                    ApplicationInfo applicationInfo = installedApps.get(i);
                    try {
                        PackageInfo currentPackageInfo = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_ACTIVITIES);
                        if (currentPackageInfo != null) {
                            appInfo.versionCode = currentPackageInfo.versionCode;
                            appInfo.versionName = currentPackageInfo.versionName;
                            appInfo.updateTime = -1L;
                            appInfo.packageName = currentPackageInfo.packageName;
                            appInfo.title = currentPackageInfo.applicationInfo.loadLabel(packageManager).toString();
                            appInfo.apkPath = applicationInfo.sourceDir;
                            // Keeps only the system bit: the value is either 0 or FLAG_SYSTEM,
                            // which TI_MainActivity tests to split its two lists.
                            appInfo.systemApp = applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
                            listCache.add(appInfo);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AppDatabaseHelper databaseHelper = new AppDatabaseHelper(TI_ApplistService.this);
                // The cache is written before the broadcast, so a receiver that reloads from the
                // database sees the new list.
                databaseHelper.saveInstalledApps(listCache);

                Log.d("ApplistService", "Finished : " + (System.currentTimeMillis() - startTime));
                // TI_MainActivity listens for this action to dismiss its progress dialog and
                // reload from the database.
                Intent intent = new Intent("free.applistService.APPS_LOADED");
                sendBroadcast(intent);
                SharedPreferences prefs = getSharedPreferences("app_save", Context.MODE_PRIVATE);
                // TI_MainActivity reads this stamp and starts a refresh when it is more than 24
                // hours old.
                prefs.edit().putLong("refresh", System.currentTimeMillis()).commit();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TI_ApplistService.this);
                // Defaults to true, so backups are refreshed unless the user turned the preference
                // off.
                boolean autoBackup = pref.getBoolean("prefs_auto_update", true);
                if (autoBackup) {
                    updateBackups();
                }
                // Stops the service once loading and backups are done; the daily alarm set in
                // onCreate brings it back.
                stopSelf();
            }
            super.run();
        }
    }

}
