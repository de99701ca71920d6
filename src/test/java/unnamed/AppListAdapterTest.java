package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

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
        AppInfo notes = app("Notes", "org.sample.MAPSNOTES");
        AppInfo camera = app("Camera", "com.example.camera");
        AppListAdapter adapter = new AppListAdapter();
        adapter.setApps(new ArrayList<>(Arrays.asList(maps, notes, camera)));

        adapter.filter("maps");
        assertEquals(Arrays.asList(maps, notes), adapter.visibleApps);
        adapter.filter("EXAMPLE.CAM");
        assertEquals(Arrays.asList(camera), adapter.visibleApps);
        adapter.filter("");
        assertEquals(Arrays.asList(maps, notes, camera), adapter.visibleApps);
    }
}
