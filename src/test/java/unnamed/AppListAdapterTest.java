/*
 * Checks AppListAdapter's search filter over title and package name, and how its click listener
 * maps list positions when a header sits at position 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListAdapterTest {

    private static AppInfo app(String title, String packageName) {
        AppInfo appInfo = new AppInfo();
        appInfo.title = title;
        appInfo.packageName = packageName;
        return appInfo;
    }

    @Test
    public void filterMatchesTitleOrPackageInAnyCaseAndEmptyShowsAll() {
        AppInfo maps = app("City Maps", "com.example.navigation");
        // Notes matches maps only through its upper-case package; City Maps matches through its
        // title.
        AppInfo notes = app("Notes", "org.sample.MAPSNOTES");
        AppInfo camera = app("Camera", "com.example.camera");
        AppListAdapter adapter = new AppListAdapter();
        adapter.setApps(new ArrayList<>(Arrays.asList(maps, notes, camera)));

        adapter.filter("maps");
        assertEquals(Arrays.asList(maps, notes), adapter.visibleApps);
        // EXAMPLE.CAM matches only com.example.camera; com.example.navigation contains example.
        // but not .cam.
        adapter.filter("EXAMPLE.CAM");
        assertEquals(Arrays.asList(camera), adapter.visibleApps);
        // An empty query restores every app in the original order.
        adapter.filter("");
        assertEquals(Arrays.asList(maps, notes, camera), adapter.visibleApps);
    }

    @Test
    public void aHeaderTakesPositionZeroAndARowHandsOnItsIndexAndPackage() {
        Context context = RuntimeEnvironment.getApplication();
        AppListAdapter adapter = new AppListAdapter();
        // The fields are set directly, with no context handed to the adapter.
        adapter.packageManager = context.getPackageManager();
        adapter.headerView = new LinearLayout(context);
        adapter.setApps(new ArrayList<>(Arrays.asList(app("Notes", "org.sample.notes"))));
        List<String> clicks = new ArrayList<>();
        adapter.setItemClickListener((view, position, packageName) -> clicks.add(position + " " + packageName));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Laying out at 480 × 800 creates the header and the row as children 0 and 1.
        list.layout(0, 0, 480, 800);

        // The header click records nothing; the row at list position 1 reports index 0 in
        // visibleApps, along with its package.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList("0 org.sample.notes"), clicks);
    }
}
