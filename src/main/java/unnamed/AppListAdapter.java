/*
 * Feeds a RecyclerView with app rows, optionally preceded by one header view at position 0.
 * setApps stores the full list and runs filter with an empty query, which copies the list into
 * visibleApps. On each query, filter rebuilds visibleApps from allApps and refreshes the view.
 * When headerView is set, every adapter position after 0 maps to visibleApps index position minus
 * one, in item counts, binding and click reporting alike. Binding tags the icon view with the
 * package name, so an icon that arrives late lands only on the row still showing that app.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galritor.indianxender.R;
import com.galritor.indianxender.TI_MainActivity;

import java.io.File;
import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter {
    public PackageManager packageManager;

    /**
     * The full unfiltered list; visibleApps is the subset currently shown, and adapter positions
     * index into it.
     */
    private ArrayList<AppInfo> allApps = new ArrayList<>();
    public ArrayList<AppInfo> visibleApps = new ArrayList<>();
    ItemClickListener listener;
    public LinearLayout headerView;

    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public TextView appNameView;
            public TextView packageNameView;
            public ImageView iconView;
            public TextView systemAppView;
            public TextView versionView;
            public String packageName;

             public AppViewHolder(@NonNull View itemView) {
                super(itemView);
                appNameView = itemView.findViewById(R.id.app_name);
                packageNameView = itemView.findViewById(R.id.package_name);
                iconView = itemView.findViewById(R.id.app_icon);
                systemAppView = itemView.findViewById(R.id.system_app_indicator);
                versionView = itemView.findViewById(R.id.version);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // With a header, adapter position 0 is the header itself, so clicks there are not
                // reported. Other positions are shifted back by one before they reach the
                // listener.
                if(headerView != null) {
                    int position = getAdapterPosition();
                    if (position != 0) {
                        listener.onItemClick(v, position-1, packageName);
                    }
                }else{
                    listener.onItemClick(v, getAdapterPosition(), packageName);
                }
            }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position, String packageName);
    }

    @Override
    public int getItemCount() {

        // Adds one slot for the header when present; for example, 10 visible apps with a header
        // give 11 items.
        if (visibleApps == null) {
            return 0;
        }else {
            if(headerView != null && visibleApps != null){
                return visibleApps.size() + 1;
            }else {
                return visibleApps.size();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 marks the header slot and 1 marks an app row; buildViewHolder relies on
        // these values.
        if(position == 0 && headerView != null){
            return 0;
        }else{
            return 1;
        }
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindView((AppViewHolder) holder, position);
    }

    public void setActivity(TI_MainActivity activity, boolean m) {

    }

    /**
     * Matching is a case-insensitive substring test on the title or package name, and an empty or
     * null query shows every app. For example, the query "Cam" keeps an app whose package name
     * contains "cam".
     */
    public void filter(String text){

        visibleApps.clear();
        if(TextUtils.isEmpty(text)){
            visibleApps.addAll(allApps);
        }else{
            for(AppInfo appInfo: allApps){
                String title = appInfo.title.toLowerCase();
                String packageName = appInfo.packageName.toLowerCase();
                text = text.toLowerCase();
                if(title.contains(text) || packageName.contains(text)){
                    visibleApps.add(appInfo);
                }
            }

        }
        this.notifyDataSetChanged();

    }

    public void setApps(ArrayList<AppInfo> appList){
        this.allApps = appList;

        this.filter("");
    }

    /**
     * Removes the app from both the full and the visible list, so it stays gone after later filter
     * calls.
     */
    public void removeApp(AppInfo app) {

        allApps.remove(app);
        visibleApps.remove(app);

    }

    public void setItemClickListener(ItemClickListener iclistener) {
        this.listener = iclistener;
    }


    public void bindView(AppViewHolder holder , int position){
        // The header slot has nothing to bind; it shows whatever headerView already holds.
        if(position == 0 && headerView != null){


        }else {
            if (headerView != null) {
                position = position - 1;
            }
            AppInfo app = visibleApps.get(position);
            holder.packageName = app.packageName;
            // The icon is tagged and hidden before the async load so a recycled row does not show
            // the previous app's icon. IconLoadTask makes it visible again only if the tag still
            // matches.
            holder.iconView.setTag(app.packageName);
            holder.iconView.setVisibility(View.INVISIBLE);
            IconLoadTask task = new IconLoadTask(holder.iconView, app.packageName, packageManager);

            task.execute();

            holder.systemAppView.setVisibility(View.INVISIBLE);

            holder.packageNameView.setText(app.packageName);

            holder.appNameView.setText((app.title));

            String size = "";
            if (app.apkPath != null) {
                // A size of -1 means unknown. The size is then read from the APK file and stored
                // back in the AppInfo, so later binds skip the file lookup.
                if (app.size == -1) {
                    File f = new File(app.apkPath);

                    app.size = f.length();
                }
                // Integer division picks the largest whole unit. For example, 5,000,000 bytes
                // gives 4882 KB and 4 MB, shown as "Size: 4 MB", while 500 bytes gives 0 KB and is
                // shown as "Size: 500 bytes". With no APK path, the text stays empty.
                long sizeKb = app.size / 1024;
                long sizeMb = sizeKb / 1024;
                if (sizeMb > 0) {
                    size = "Size: " + sizeMb + " MB";
                } else if (sizeKb > 0) {
                    size = "Size: " + sizeKb + " KB";
                } else {
                    size = "Size: " + app.size + " bytes";
                }
            }
            holder.appNameView.setText((app.title));

            holder.versionView.setText(size);
        }

    }

    public AppViewHolder buildViewHolder(@NonNull ViewGroup parent, int viewType){
        // For the header slot, headerView itself becomes the holder's item view instead of an
        // inflated row.
        if(viewType == 0 && headerView != null){
            Log.d("ABCD", "creating new ad view");
            return new AppViewHolder(headerView);
        }else {
            return new AppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false));
        }
    }
}
