/*
 * Builds the backup directory path from a folder name kept in private preferences, under the
 * external storage root; with no saved name the result is root + "/App_Backup".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

public class BackupPaths {
    public static String getBackupFolder(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_save", Context.MODE_PRIVATE);
        String folder = sharedPreferences.getString("folder","App_Backup");
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder;
    }
}
