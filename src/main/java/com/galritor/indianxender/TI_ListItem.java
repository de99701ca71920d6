/*
 * Custom list row that, once inflated, looks up its icon, name, package, system-app marker and
 * version views so an adapter can fill them directly.
 */
package com.galritor.indianxender;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TI_ListItem extends RelativeLayout {

    public ImageView appIcon;
    public TextView appNameView;
    public TextView packageNameView;
    public TextView systemAppIndicator;
    public TextView versionView;

    public TI_ListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // Child views exist only after inflation finishes, so the public fields stay null until
        // this runs.
        appNameView = findViewById(R.id.app_name);
        packageNameView = findViewById(R.id.package_name);
        appIcon = findViewById(R.id.app_icon);
        systemAppIndicator = findViewById(R.id.system_app_indicator);
        versionView = findViewById(R.id.version);
        super.onFinishInflate();
    }
}
