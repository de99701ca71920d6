/*
 * Fetches an app icon from the package manager on a background thread and shows it on the main
 * thread. applyIcon sets the icon only if the image view's tag still equals this task's package
 * name. This keeps a reused list row from showing an icon meant for an app it no longer displays.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

public class IconLoadTask extends AsyncTask<Void,Void,Drawable> {
    ImageView imageView;
    String packageName;
    PackageManager packageManager;

    public IconLoadTask(ImageView v, String packageName, PackageManager packageManager){
        this.imageView = v;
        this.packageName = packageName;
        this.packageManager = packageManager;
    }

    public Drawable loadIcon(Void... params){
        Drawable icon = null;
        try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return icon;
    }
    public void applyIcon(Drawable d){
        if(imageView.getTag().equals(packageName)){
            this.imageView.setVisibility(View.VISIBLE);
            if(d != null) {
                this.imageView.setImageDrawable(d);
            }
        }
        super.onPostExecute(d);
    }

    @Override
    public Drawable doInBackground(Void... voids) {
        return loadIcon(voids);
    }

    @Override
    public void onPostExecute(Drawable drawable) {
        applyIcon(drawable);
    }
}
