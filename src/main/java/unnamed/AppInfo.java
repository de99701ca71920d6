/*
 * Plain mutable record with public fields and no behaviour; size alone has a default, and every
 * other field starts at null or zero until filled.
 */
package unnamed;

/**
 * One installed app as the refresh service reads it and the database cache keeps it.
 */
public class AppInfo {
    public String packageName;
    public String appName;
    public String title;
    public int versionCode;
    public String versionName;
    public String sourceDir;
    public String apkPath;
    public int flags;
    public int systemApp;
    /** -1 until the adapter reads it from the APK file. */
    public long size = -1;
    public long updateTime;
}
