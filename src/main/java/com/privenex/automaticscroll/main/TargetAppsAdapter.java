/*
 * Shows a private copy of TargetAppEntry items in RecyclerView rows inflated from item_target_app.
 * setData replaces the whole copy and redraws every row. Clicking a bound row launches
 * PerAppSettingsActivity with that entry's package name under KEY_TARGET_APP. The activity given
 * at construction serves only to start that screen.
 */
package com.privenex.automaticscroll.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.model.TargetAppEntry;
import com.privenex.automaticscroll.perapp.PerAppSettingsActivity;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stored target apps, icon and label per row. Tapping a row opens that app's
 * per-app settings.
 */
public class TargetAppsAdapter extends RecyclerView.Adapter<TargetAppsAdapter.ViewHolder> {
    public static String TAG = TargetAppsAdapter.class.getSimpleName();

    private final Activity mActivity;
    /**
     * Owned by the adapter, so later changes to the caller's list have no effect until the next
     * setData.
     */
    private final List<TargetAppEntry> mData = new ArrayList<>();

    public TargetAppsAdapter(Activity activity) {
        mActivity = activity;
    }

    /** A null list empties the adapter. The list is copied. */
    public void setData(List<TargetAppEntry> data) {
        mData.clear();
        if (data != null)
            mData.addAll(data);
        // No per-item diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_target_app, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TargetAppEntry entry = mData.get(position);
        // An empty title falls back to the package name, so an entry titled "" still shows a
        // readable row.
        holder.title.setText(entry.getAppTitle().isEmpty() ? entry.getEntity().getPackage() : entry.getAppTitle());
        holder.icon.setImageDrawable(entry.getAppIcon());
        // Set again on every bind because holders are recycled; capturing this entry makes a tap
        // open the app the row currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings(entry.getEntity().getPackage());
            }
        });
    }

    private void openSettings(String pkg) {
        LogHelper.log(TAG, "open " + pkg);
        Intent intent = new Intent(mActivity, PerAppSettingsActivity.class);
        intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, pkg);
        mActivity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View v) {
            super(v);
            // The item_target_app layout must contain views with ids icon and title of these
            // types, or the casts fail.
            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
        }
    }
}
