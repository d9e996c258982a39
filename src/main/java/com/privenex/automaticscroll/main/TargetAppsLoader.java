/*
 * Follows the AsyncTaskLoader caching pattern. loadInBackground builds the entries on a worker
 * thread. deliverResult caches them in mData and passes them on only while the loader is started.
 * onStartLoading replays the cache and reloads when the content changed or nothing is cached yet.
 * onReset cancels any work in progress and drops the cache.
 */
package com.privenex.automaticscroll.main;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.content.Context;

import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.model.TargetAppEntry;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every stored target app (TargetAppDB.getAll) as a TargetAppEntry, in the background.
 */
public class TargetAppsLoader extends AsyncTaskLoader<List<TargetAppEntry>> {
    public static String TAG = TargetAppsLoader.class.getSimpleName();

    private List<TargetAppEntry> mData;

    public TargetAppsLoader(Activity activity) {
        // Only the application context is kept, so the loader holds no activity.
        super(activity.getApplicationContext());
    }

    @Override
    public List<TargetAppEntry> loadInBackground() {
        Context ctx = getContext();
        List<TargetAppEntry> entries = new ArrayList<>();
        for (TargetAppEntity entity : TargetAppDB.getAll()) {
            // Each entry gets the application context from the constructor, never an activity.
            entries.add(new TargetAppEntry(ctx, entity));
        }
        LogHelper.log(TAG, "loaded " + entries.size());
        return entries;
    }

    @Override
    public void deliverResult(List<TargetAppEntry> data) {
        // A result arriving after reset is discarded and not cached.
        if (isReset())
            return;
        mData = data;
        // A stopped loader keeps the result so that the next onStartLoading can deliver it at
        // once.
        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);
        // takeContentChanged also clears the changed flag. A first start has no cache and loads. A
        // later start delivers the cache and reloads only if onContentChanged was signalled while
        // the loader was stopped.
        if (takeContentChanged() || mData == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // After the base reset, any running load is cancelled and the cache cleared, so the next
        // start loads afresh.
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
