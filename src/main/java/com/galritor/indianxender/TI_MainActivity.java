/*
 * Shows installed apps from the cached database in a paged grid and lets the user share an app's
 * APK through a chooser. onCreate builds the pager and both adapters before initialize, which
 * reads the cache on a background thread; that thread splits apps by the system flag and posts
 * message 4 to UiHandler, which feeds both adapters and removes the progress bars. An empty cache,
 * or a refresh stamp older than a day, starts TI_ApplistService, whose APPS_LOADED broadcast makes
 * reloadApps run again. Tapping an item stores selectedPackage and opens ShareDialogFragment,
 * whose click copies the APK with ShareApkTask and then sends the copy.
 */
package com.galritor.indianxender;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AppDatabaseHelper;
import unnamed.AppInfo;
import unnamed.AppListAdapter;
import unnamed.BackupPaths;

public class TI_MainActivity extends AppCompatActivity {

    // Pager adapter holding the tab fragments and their titles
    static class AppPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept in step by addFragment, so the title at an index names the fragment at that index.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> fragmentTitles = new ArrayList<>();


    public AppPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Call order sets tab order; setupPager adds only the user-apps fragment.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
            fragmentTitles.add(title);
        }

        /**
         * Returns the fragment at position. The position must be below getCount(), or get throws.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }


        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitles.get(position);
        }
    }

    // Host fragment with RecyclerView for the grid layout
    public static class AppListFragment extends Fragment {

        /**
         * Set only on the instance built in setupPager; a fragment the system recreates has it
         * null, so the network block below is skipped.
         */
        WeakReference<TI_MainActivity> activityRef;
        /**
         * Given by setupPager before the page is shown; null marks a fragment that the fragment
         * manager recreated.
         */
        RecyclerView.Adapter adapter;
        ProgressBar progressBar;
        RelativeLayout rootLayout;
        /**
         * Remembers a removeProgress call made before the view exists, so the next onCreateView drops the
         * bar too.
         */
        boolean progressRemoved = false;
        /**
         * True for the user-apps page.
         */
        boolean showUserApps = false;
        private GridLayoutManager gridManager;

        /**
         * The fragment manager recreates fragments through this constructor, so a restored page
         * has showUserApps false and no adapter.
         */
        public AppListFragment() {

        }

        public AppListFragment(boolean showuserapps) {
            showUserApps = showuserapps;

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The pager shows the page that the fragment manager rebuilds after a rotation, which
            // comes without an adapter, so it takes the place of the activity's new page.
            if (adapter == null) {
                TI_MainActivity mainActivity = (TI_MainActivity) getActivity();
                adapter = mainActivity.userAppsFragment.adapter;
                // Copying the flag keeps a bar that the replaced page already removed from coming
                // back.
                progressRemoved = mainActivity.userAppsFragment.progressRemoved;
                mainActivity.userAppsFragment = this;
            }
            if (activityRef != null) {
                TI_MainActivity mainActivity = activityRef.get();
                ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Either branch sets an AppListAdapter's headerView to null, so no header shows
                // whatever the network state.
                if (showUserApps == false || mainActivity == null || activeNetwork == null) {

                    if (adapter instanceof AppListAdapter) {
                        ((AppListAdapter) adapter).headerView = null;
                    }
                } else {

                    if (adapter instanceof AppListAdapter) {
                        ((AppListAdapter) adapter).headerView = null;
                    }
                }
            }
            View view = inflater.inflate(R.layout.dummy_fragment, container, false);
            rootLayout = view.findViewById(R.id.dummyfrag_bg);
            progressBar = view.findViewById(R.id.progress_bar);
            if (progressRemoved) {
                rootLayout.removeView(progressBar);
            }
            RecyclerView recyclerView = view.findViewById(R.id.dummyfrag_scrollableview);
            // Three columns: ten apps fill four rows, the last holding one item.
            gridManager = new GridLayoutManager(getContext(),3);
            recyclerView.setLayoutManager(gridManager);
            // Tells the RecyclerView that adapter changes do not change its own size, so it skips
            // a full relayout on each update.
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            return view;
        }

        /**
         * Called for both fragments on message 4; rootLayout is null until onCreateView, so before
         * then only the flag is set and the view applies it later.
         */
        public void removeProgress() {
            progressRemoved = true;
            if (rootLayout != null) {
                rootLayout.removeView(progressBar);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    // Dialog used to share an APK file
    public static class ShareDialogFragment extends DialogFragment {

        /**
         * Filled by the item click that shows the dialog.
         */
        WeakReference<TI_MainActivity> activityRef;

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            // A dialog that the fragment manager rebuilds after a rotation comes without
            // activityRef.
            if (activityRef == null) {
                activityRef = new WeakReference<>((TI_MainActivity) getActivity());
            }
            final TI_MainActivity mainActivity = activityRef.get();
            final Dialog dialog = new Dialog(mainActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back presses and taps outside do not close the dialog.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.custom_dialog);
            // A transparent window background leaves only the custom layout to draw the dialog's
            // look.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            LinearLayout shareCard = dialog.findViewById(R.id.share_apk);
            shareCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity and selectedPackage are read at click time, so a dialog
                    // restored after rotation uses the saved package.
                    TI_MainActivity clickedActivity = activityRef.get();
                    clickedActivity.shareApp(clickedActivity.findAppByPackage(clickedActivity.selectedPackage));
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }

    //Store all main app views
    AppListAdapter systemAdapter;
    AppListAdapter nonSystemAdapter;
    /**
     * Replaced whole by reloadApps' worker thread and read on the main thread by UiHandler,
     * findAppByPackage and onActivityResult; both lists stay null until the first non-empty load.
     */
    ArrayList<AppInfo> systemApps;
    ArrayList<AppInfo> nonSystemApps;

    String backupFolder;
    ViewPager viewPager;
    AppListFragment userAppsFragment, otherAppsFragment;


    HashMap<String, AppInfo> appsByPackage;
    UiHandler uiHandler;
    AppDatabaseHelper appLoader;
    ProgressDialog progressDialog;
    PackageManager packageManager;
    SharedPreferences prefs;
    LinearLayout coordinatorLayout;
    BroadcastReceiver appsLoadedReceiver;
    /**
     * True only on the run that first writes first_launch into my_prefs.
     */
    boolean isFirstLaunch;
    String storageDir;
    String webLink, marketLink;

    /**
     * Package of the last tapped item; kept across rotation through onSaveInstanceState and
     * onCreate.
     */
    String selectedPackage;

    /**
     * Creates the apps_refresh channel that TI_ApplistService's foreground notification posts to;
     * calling it again with the same ID leaves one channel.
     */
    private void createNotificationChannel(Context ctx) {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "App Share";
            String description = "App refresh service";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("apps_refresh", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Must run before initialize, because the load that reloadApps starts ends in message 4, which
     * uses both adapters and both fragments.
     */
    private void setupPager(ViewPager pager) {
        //1st tab - showing user (non-system) apps list
        nonSystemAdapter = new AppListAdapter();
        nonSystemAdapter.packageManager = getPackageManager();

        //System apps list
        systemAdapter = new AppListAdapter();
        systemAdapter.setItemClickListener(new AppListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String s) {
                // The tapped position indexes the adapter's visibleApps list.
                selectedPackage = systemAdapter.visibleApps.get(position).packageName;
                ShareDialogFragment dialogFragment = new ShareDialogFragment();
                dialogFragment.activityRef = new WeakReference<>(TI_MainActivity.this);
                dialogFragment.show(TI_MainActivity.this.getSupportFragmentManager(), "");
            }
        });
        systemAdapter.packageManager = getPackageManager();
        AppPagerAdapter pagerAdapter = new AppPagerAdapter(this.getSupportFragmentManager());
        // Add the 1st tab
        userAppsFragment = new AppListFragment(true);
        nonSystemAdapter.setActivity(this, true);
        userAppsFragment.activityRef = new WeakReference<>(this);
        userAppsFragment.adapter = nonSystemAdapter;
        nonSystemAdapter.setItemClickListener(new AppListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String s) {
                selectedPackage = nonSystemAdapter.visibleApps.get(position).packageName;
                ShareDialogFragment dialogFragment = new ShareDialogFragment();
                dialogFragment.activityRef = new WeakReference<>(TI_MainActivity.this);
                dialogFragment.show(TI_MainActivity.this.getSupportFragmentManager(), "");
            }
        });
        pagerAdapter.addFragment(userAppsFragment, getString(R.string.down_apps));

        // Fragment for system apps, not added as a tab
        otherAppsFragment = new AppListFragment(false);

        pager.setAdapter(pagerAdapter);
    }

    private void initialize() {
        appLoader = new AppDatabaseHelper(this);
        // Created before reloadApps so the worker thread finds a handler; being built on the main
        // thread, it delivers its messages there after onCreate returns.
        uiHandler = new UiHandler(this);
        reloadApps();

        packageManager = getPackageManager();
        appsByPackage = new HashMap<>();
        progressDialog = new ProgressDialog(this);

        prefs = getSharedPreferences("app_save", MODE_PRIVATE);

        // A folder name with default App_Backup, while storageDir takes the path from BackupPaths,
        // the same source TI_ApplistService uses.
        backupFolder = getSharedPreferences("app_save", MODE_PRIVATE).getString("folder", "App_Backup");
        storageDir = BackupPaths.getBackupFolder(this);

        ActivityCompat.requestPermissions(TI_MainActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

        // my_prefs holds a boolean first_launch marker, while app_save holds a first_launch time
        // written by checkRatingPrompt; the two keys live in separate files.
        isFirstLaunch = !this.getSharedPreferences("my_prefs", MODE_PRIVATE).contains("first_launch");
        if (isFirstLaunch) {
            this.getSharedPreferences("my_prefs", MODE_PRIVATE).edit().putBoolean("first_launch", false).commit();
        }

        coordinatorLayout = findViewById(R.id.coordinator);

        // Registered here and unregistered in onDestroy
        appsLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(getApplicationContext(), "Reloading Apps...", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                reloadApps();
            }
        };

        // Registered until onDestroy; each APPS_LOADED broadcast from the service closes the
        // progress dialog and reads the cache again.
        registerReceiver(appsLoadedReceiver, new IntentFilter("free.applistService.APPS_LOADED"));
        loadLinks();
        checkRatingPrompt();
        createNotificationChannel(this);
        // A stamp written 25 hours ago gives 90,000,000 ms, above 86,400,000, so the dialog shows
        // and the service starts; with no stamp at all nothing starts here, and reloadApps handles
        // an empty cache.
        if (prefs.contains("refresh") && System.currentTimeMillis() - prefs.getLong("refresh", 0) > 24 * 60 * 60 * 1000) {
            progressDialog.setMessage(getString(R.string.refreshing_apps));
            progressDialog.show();
            Intent intent = new Intent(this, TI_ApplistService.class);
            startService(intent);
        }
    }

    private void loadLinks() {
        webLink = getString(R.string.web_link_gp);
        marketLink = getString(R.string.market_link_gp);
    }

    public void showSnackbar(final String msg) {
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_SHORT);
        View sv = snackbar.getView();
        sv.setBackgroundColor(ContextCompat.getColor(this, R.color.teal));
        snackbar.show();
    }

    public void shareApp(AppInfo appInfo) {
        //Share the file to install
        ShareApkTask shareAppTask = new ShareApkTask();
        // Same naming as the backup copies: title My App, versionCode 12 and versionName 1.2 give
        // MyApp-12-v1.2.apk.
        shareAppTask.fileName = appInfo.title.replace(" ", "").replace("/", "") + "-" + appInfo.versionCode + "-v" + appInfo.versionName + ".apk";
        shareAppTask.sourcePath = appInfo.apkPath;
        shareAppTask.execute();
    }

    /**
     * Searches user apps first and system apps only if none matched; the loop keeps going after a
     * hit, so the last match wins, and null comes back when neither list has the package.
     */
    public AppInfo findAppByPackage(String packageName) {
        AppInfo item = null;
        for (AppInfo app : nonSystemApps) {
            if (TextUtils.equals(packageName, app.packageName)) {
                item = app;
            }
        }
        if (item == null) {
            for (AppInfo app : systemApps) {
                if (TextUtils.equals(packageName, app.packageName)) {
                    item = app;
                }
            }
        }
        return item;
    }

    /**
     * Copies the APK into the share folder of internal storage on a worker thread, then on the
     * main thread hands the copy to shareFile if it succeeded.
     */
    class ShareApkTask extends AsyncTask<String, String, Boolean> {

        String sourcePath;
        String fileName;
        String sharedPath;

        @Override
        public Boolean doInBackground(String... strings) {
            try {
                final FileInputStream fis = new FileInputStream(new File(sourcePath));
                // Created on first use; a copy with the same fileName overwrites the earlier one.
                File downloadDir = new File(getFilesDir().getAbsolutePath(), "share");
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                File outputFile = new File(downloadDir, fileName);
                sharedPath = outputFile.getAbsolutePath();
                final FileOutputStream fos = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1000];
                int bytesRead;
                try {
                    bytesRead = fis.read(buffer, 0, 1000);
                    // read returns -1 at end of stream: a 2,500-byte APK is read as 1000, 1000 and
                    // 500 bytes, and an empty file writes nothing.
                    if (bytesRead > -1) {
                        do {
                            fos.write(buffer, 0, bytesRead);
                            bytesRead = fis.read(buffer, 0, 1000);
                        } while (bytesRead > -1);
                    }
                    fis.close();
                    fos.close();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * sharedPath is set in doInBackground before the copy, so it names a complete file only
         * when isCopied is true.
         */
        public void onCopyFinished(Boolean isCopied) {
            if (isCopied) {
                shareFile(sharedPath);
            }
            super.onPostExecute(isCopied);
        }

        @Override
        public void onPostExecute(Boolean isCopied) {
            onCopyFinished(isCopied);
        }
    }

    public void shareFile(String filePath) {
        boolean isSdPresent;
        getExternalCacheDir();
        isSdPresent = Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED);
        if (!isSdPresent) {
            showSnackbar("External media unmounted");
        } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            File file = new File(filePath);
            // The authority passed is the app's package name, so the FileProvider has to be
            // declared under that name; the receiving app gets a content URI rather than a file
            // path.
            Uri uri = FileProvider.getUriForFile(this, this.getPackageName(), file);
            // Without this grant the receiving app could not open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("application/zip");
            startActivity(Intent.createChooser(shareIntent, "Send using..."));
        }
    }

    /**
     * Records the current versionCode and first-launch time, then, unless rated is set, queues
     * message 3 after 4 seconds: a first launch 30 hours ago with no reminder gives 108,000,000
     * ms, over one day, so it fires, and the handler stamps rating_reminder so the next one needs
     * two days.
     */
    public void checkRatingPrompt() {
        int appVersion = 0;
        int savedAppVersion = prefs.getInt("version", 0);
        try {
            appVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (savedAppVersion == 0 || savedAppVersion != appVersion) {
            prefs.edit().putInt("version", appVersion).commit();
        }

        long firstLaunch = System.currentTimeMillis();
        if (!prefs.contains("first_launch")) {
            prefs.edit().putLong("first_launch", System.currentTimeMillis()).commit();
        } else {
            firstLaunch = prefs.getLong("first_launch", System.currentTimeMillis());
        }
        if (prefs.getBoolean("rated", false)) {
            return;
        }
        if (prefs.contains("rating_reminder")) {
            long dateRemindRating = prefs.getLong("rating_reminder", System.currentTimeMillis());
            // 2 * 24 * 60 * 60 * 1000 is 172,800,000, which fits in an int.
            if (System.currentTimeMillis() - dateRemindRating > 2 * 24 * 60 * 60 * 1000) {
                uiHandler.sendEmptyMessageDelayed(3, 4 * 1000);
            }
        } else {
            if (System.currentTimeMillis() - firstLaunch > 1 * 24 * 60 * 60 * 1000) {
                uiHandler.sendEmptyMessageDelayed(3, 4 * 1000);
            }
        }
    }

    public void reloadApps() {
        new Thread() {
            @Override
            public void run() {
                // Reads the cache on a worker thread to keep database access off the main thread.
                ArrayList<AppInfo> appInfos = appLoader.loadInstalledApps();
                if (appInfos.size() > 0) {
                    // New lists are built only when the cache is non-empty, so an empty read keeps
                    // the earlier lists.
                    // They are filled here and then handed over whole, so the main thread never
                    // reads a list while it grows.
                    ArrayList<AppInfo> loadedSystemApps = new ArrayList<AppInfo>();
                    ArrayList<AppInfo> loadedNonSystemApps = new ArrayList<AppInfo>();
                    for (AppInfo appInfo : appInfos) {
                        // The stored value holds only FLAG_SYSTEM or 0, so zero means a user app.
                        if ((appInfo.systemApp & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            loadedNonSystemApps.add(appInfo);
                        } else {
                            loadedSystemApps.add(appInfo);
                        }
                    }
                    systemApps = loadedSystemApps;
                    nonSystemApps = loadedNonSystemApps;
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(4);
                    }
                } else {
                    Intent intent = new Intent(TI_MainActivity.this, TI_ApplistService.class);
                    // An empty cache starts the service, whose APPS_LOADED broadcast calls
                    // reloadApps again once the cache is filled.
                    startService(intent);
                }
                super.run();
            }
        }.start();
    }

    /**
     * Runs on the main thread and applies background results to the views; message 4 carries the
     * loaded lists, message 3 the rating reminder.
     */
    static class UiHandler extends Handler {
        WeakReference<TI_MainActivity> activityRef;

        public UiHandler(TI_MainActivity activity) {
            activityRef = new WeakReference<TI_MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // onDestroy clears activityRef, so a message still queued then finds no activity.
            TI_MainActivity activity = activityRef == null ? null : activityRef.get();
            switch (msg.what) {
                case 0:
                    // Non-System apps loaded
                    if (activity != null) {
                        activity.nonSystemAdapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    // System apps loaded
                    if (activity != null) {
                        activity.systemAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    // show loaded
                    if (activity != null) {
                        int loadedAppsCount = msg.arg1;
                    }
                    break;
                case 3:
                    //rating prompt
                    if (activity != null) {
                        // Stamping now makes checkRatingPrompt wait two days before queuing the
                        // next message.
                        activity.prefs.edit().putLong("rating_reminder", System.currentTimeMillis()).commit();
                    }
                    break;
                case 4:
                    //Apps list loaded
                    if (activity == null) {
                        break;
                    }
                    // setApps runs before each notifyDataSetChanged so the grids redraw from the
                    // new lists.
                    activity.systemAdapter.setApps(activity.systemApps);
                    activity.systemAdapter.notifyDataSetChanged();
                    activity.nonSystemAdapter.setApps(activity.nonSystemApps);
                    activity.nonSystemAdapter.notifyDataSetChanged();
                    activity.otherAppsFragment.removeProgress();
                    activity.userAppsFragment.removeProgress();
                // Case 4 falls through here, which only breaks.
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Every result, whatever its codes, removes the selected app from the user list and
            // that adapter.
            AppInfo appInfo = findAppByPackage(selectedPackage);
            nonSystemApps.remove(appInfo);
            nonSystemAdapter.removeApp(appInfo);
            nonSystemAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before setupPager so a share dialog rebuilt with the activity finds the
        // package.
        if (savedInstanceState != null) {
            selectedPackage = savedInstanceState.getString("selected_package");
        }
        setContentView(R.layout.activity_tab_animation);
        viewPager = findViewById(R.id.viewpager);
        setupPager(viewPager);
        initialize();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A share dialog rebuilt after a rotation shares this package.
        outState.putString("selected_package", selectedPackage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in initialize.
        unregisterReceiver(appsLoadedReceiver);
        progressDialog.dismiss();
        if (uiHandler != null) {
            // Clearing activityRef makes messages still queued do nothing; pending rating messages
            // are dropped outright.
            uiHandler.activityRef = null;
            uiHandler.removeMessages(3);
        }
        uiHandler = null;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
