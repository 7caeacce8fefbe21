/*
 * Binds a JSON array of app objects to list rows, reading app_name, package_name and icon_url from
 * the object at each position. Rows are inflated once and then recycled, and each icon is loaded
 * through the shared image loader.
 */
package com.privolor.photo.lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privolor.photo.lock.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The exit dialog's list of apps (AppConfig.appList): title, package and the icon from icon_url.
 */
public class AdAppAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The caller's array is held by reference, so the count follows its current length.
     */
    private final JSONArray apps;

    public AdAppAdapter(Context context, JSONArray apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns the entry only when it is a JSON object, and null otherwise.
        return apps.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old views, so both texts and the icon are set again below to
        // replace what it showed before.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_ad_app, parent, false);
        JSONObject app = apps.optJSONObject(position);
        ((TextView) row.findViewById(R.id.txtAdAppTitle)).setText(app.optString("app_name"));
        ((TextView) row.findViewById(R.id.txtAdAppPackage)).setText(app.optString("package_name"));
        ImageLoader.getInstance().displayImage(app.optString("icon_url"), (ImageView) row.findViewById(R.id.imgAdAppIcon));
        return row;
    }
}
