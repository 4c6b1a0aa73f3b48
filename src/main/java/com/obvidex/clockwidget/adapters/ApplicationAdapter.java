/*
 * Shows installed applications in a list, one row per ApplicationInfo, with its label, package
 * name and icon. The label and icon are loaded through the PackageManager taken from the context
 * in the constructor. The list given to the constructor goes to ArrayAdapter and is also kept in
 * appsList, which getCount, getItem and getView read directly. Rows handed back as convertView are
 * reused, so the layout is inflated only for rows that have no recycled view.
 */
package com.obvidex.clockwidget.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvidex.clockwidget.R;

import java.util.List;

public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {

    private Context context;
    private List<ApplicationInfo> appsList = null;
    private PackageManager packageManager;

    public ApplicationAdapter(Context context, int textViewResourceId, List<ApplicationInfo> appsList) {
        super(context, textViewResourceId, appsList);
        this.context = context;
        this.appsList = appsList;
        packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return (null != appsList ? appsList.size() : 0);
    }

    @Override
    public ApplicationInfo getItem(int position) {
        return (null != appsList ? appsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids follow the order of appsList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // A recycled row keeps its child views and only gets new text and a new icon below.
        if (null == view) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.snippet_list_row, null);
        }

        ApplicationInfo applicationInfo = appsList.get(position);
        // The label and icon are loaded on every bind. A null entry leaves the row's views
        // untouched.
        if (null != applicationInfo) {
            TextView appName = (TextView) view.findViewById(R.id.app_name);
            TextView appPackage = (TextView) view.findViewById(R.id.app_paackage);
            ImageView iconview = (ImageView) view.findViewById(R.id.app_icon);
            appName.setText(applicationInfo.loadLabel(packageManager));
            appPackage.setText(applicationInfo.packageName);
            iconview.setImageDrawable(applicationInfo.loadIcon(packageManager));
        }

        return view;
    }

}
