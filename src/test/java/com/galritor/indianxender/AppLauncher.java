/*
 * Loads each listed APK's manifest into the package manager and builds whichever activity the
 * launch intent names. It then builds the service the app asked to start, pumps the main looper
 * until rows with a visible icon appear, and dumps the rows and the screen.
 */
package com.galritor.indianxender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app in Robolectric, which stands in for the device. Installs
 * the APK files that -Dapks names (comma-separated), starts the manifest's launcher activity, runs
 * the service that the app asks to start, prints each row that the grid shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // An unset property gives one empty string, and "a,,b" gives an empty middle entry; both
        // are skipped.
        for (String apk : System.getProperty("apks", "").split(",")) {
            if (!apk.isEmpty()) {
                PackageInfo info = packageManager.getPackageArchiveInfo(apk, 0);
                // sourceDir points at the given file, so code reading the installed app's APK
                // finds it.
                info.applicationInfo.sourceDir = apk;
                shadowOf(packageManager).installPackage(info);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
        // Class.forName loads the launcher activity by name, so any class the manifest marks as
        // launcher works.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The device's part: run the service that the app asks to start.
        MainActivityTest.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Unlike peek, get takes the intent off the queue.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                started).create().startCommand(0, 1);

        RecyclerView grid = activity.findViewById(R.id.dummyfrag_scrollableview);
        // Rows existing isn't enough: the wait also needs the first row's icon view to be visible.
        MainActivityTest.waitFor(() -> grid.getChildCount() > 0
                && grid.getChildAt(0).findViewById(R.id.app_icon).getVisibility() == View.VISIBLE);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TI_ListItem row = (TI_ListItem) grid.getChildAt(i);
            System.out.println("row: " + row.appNameView.getText() + " | " + row.packageNameView.getText()
                    + " | " + row.versionView.getText());
        }
        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode gives the decor view real pixels to draw into this window-sized
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream doesn't create target/, so that folder must exist under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
