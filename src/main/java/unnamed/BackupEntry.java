/*
 * Plain record with public, mutable fields that its constructor sets, pairing a backup file's path
 * with its package and version code.
 */
package unnamed;

/**
 * One APK file found in the backup folder, with the package and version it holds.
 */
public class BackupEntry {
    public String packageName;
    public String filePath;
    public int versionCode;

    public BackupEntry(String name, String packageName, String filePath, int versionCode) {
        this.packageName = packageName;
        this.filePath = filePath;
        this.versionCode = versionCode;
    }
}
