/*
 * Shows the launcher activities returned by the package manager in a grid and starts the one the
 * user taps. onCreate queries them once into mApps, then sets the layout and attaches an adapter
 * that reads each cell's icon and label from that list. A click builds an explicit intent from the
 * chosen entry's package and class names and starts it.
 */
package com.garnenor.v11.homeloader.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnenor.v11.homeloader.R;

import java.util.List;

public class ZSApplicationsListActivity extends Activity implements AdapterView.OnItemClickListener {

    private GridView mAppGrid;
    private PackageManager mPackageManager;
    private List<ResolveInfo> mApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackageManager = getPackageManager();

        // Loading before the adapter is attached ensures mApps is set when getCount is first
        // called; the list is not refreshed while the activity lives.
        loadApps();
        setContentView(R.layout.app_list);

        mAppGrid = (GridView) findViewById(R.id.app_grid);
        mAppGrid.setAdapter(new AppsAdapter());
        mAppGrid.setOnItemClickListener(this);
    }

    private void loadApps() {
        // Matches activities that declare both the MAIN action and the LAUNCHER category.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        mApps = mPackageManager.queryIntentActivities(mainIntent, 0);
    }

    public class AppsAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only a fresh row is inflated, and with no parent given,
            // layout params from the grid are not applied to it.
            if (convertView == null) {
                convertView = (LayoutInflater.from(ZSApplicationsListActivity.this))
                        .inflate(R.layout.applist_item, null);
            }

            ImageView i = (ImageView) convertView.findViewById(R.id.img_appicon);
            TextView t = (TextView) convertView.findViewById(R.id.txt_appname);

            i.setScaleType(ImageView.ScaleType.FIT_CENTER);

            ResolveInfo info = mApps.get(position);
            i.setImageDrawable(info.activityInfo.loadIcon(mPackageManager));
            t.setText(info.activityInfo.loadLabel(mPackageManager));

            return convertView;
        }

        public final int getCount() {
            return mApps.size();
        }

        public final Object getItem(int position) {
            return mApps.get(position);
        }

        public final long getItemId(int position) {
            // Positions double as IDs, which holds because the list does not change after loading.
            return position;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResolveInfo res = mApps.get(position);
        String pkg = res.activityInfo.packageName;
        String cls = res.activityInfo.name;

        ComponentName component = new ComponentName(pkg, cls);
        Intent i = new Intent();
        // An explicit component intent, so only that exact activity is started.
        i.setComponent(component);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
    }

}
