/*
 * Caches a list of installed apps in a local SQLite table named installed and reads it back sorted
 * by title. saveInstalledApps replaces the whole table with the given list, and loadInstalledApps
 * maps every row into a fresh AppInfo. Short column names such as vc, vn and sys_app hold version
 * code, version name and the system-app flag. Both methods lock on the same interned string
 * literal, so in this process a load and a save never interleave.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    public AppDatabaseHelper(Context context) {
        super(context, "apps", null, 1);
    }


    /**
     * Returns an empty list when the table has no rows, because moveToFirst fails and the loop
     * body never runs.
     */
    public ArrayList<AppInfo> loadInstalledApps(){
        ArrayList<AppInfo> apps = new ArrayList<>();
        synchronized ("hi") {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query("installed", null, null, null, null, null, "title ASC");
            // Column indexes are resolved once, before the loop; getColumnIndexOrThrow throws if
            // the table lacks any of these columns.
            int apkIndex = cursor.getColumnIndexOrThrow("apk");
            int packageIndex = cursor.getColumnIndexOrThrow("package");
            int sizeIndex = cursor.getColumnIndexOrThrow("size");
            int systemIndex = cursor.getColumnIndexOrThrow("sys_app");
            int titleIndex = cursor.getColumnIndexOrThrow("title");
            int versionCodeIndex = cursor.getColumnIndexOrThrow("vc");
            int versionNameIndex = cursor.getColumnIndexOrThrow("vn");
            if(cursor.moveToFirst()) {
                do {
                    AppInfo appInfo = new AppInfo();
                    appInfo.apkPath = cursor.getString(apkIndex);
                    appInfo.packageName = cursor.getString(packageIndex);
                    appInfo.title = cursor.getString(titleIndex);
                    appInfo.size = cursor.getLong(sizeIndex);
                    appInfo.versionCode = cursor.getInt(versionCodeIndex);
                    appInfo.versionName = cursor.getString(versionNameIndex);
                    appInfo.systemApp = cursor.getInt(systemIndex);
                    apps.add(appInfo);

                } while (cursor.moveToNext());
            }
            cursor.close();

        }

        return apps;
    }

    public void saveInstalledApps(ArrayList<AppInfo> appInfoList) {
        synchronized ("hi") {
            SQLiteDatabase db = getWritableDatabase();
            // The where clause 1 = 1 matches every row, so the old cache is wiped before the new
            // list goes in. Because package is the primary key, a second entry with the same
            // package makes insert return -1, and no extra row is added.
            db.delete("installed", "1 = 1", null);
            for (AppInfo appInfo : appInfoList) {
                ContentValues cv = new ContentValues();
                cv.put("package", appInfo.packageName);
                cv.put("size", appInfo.size);
                cv.put("apk", appInfo.apkPath);
                cv.put("title", appInfo.title);
                cv.put("vc", appInfo.versionCode);
                cv.put("vn", appInfo.versionName);
                cv.put("sys_app", appInfo.systemApp);
                db.insert("installed", null, cv);
            }
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs on first open only. Package is the primary key, and SQLite gives the declared type
        // LONG of size numeric affinity.
        sqLiteDatabase.execSQL("create table installed (package TEXT PRIMARY KEY," +
                        "title TEXT," +
                        "apk TEXT," +
                        "vc INTEGER," +
                        "sys_app INTEGER," +
                        "vn TEXT," +
                        "size LONG)"
                );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
