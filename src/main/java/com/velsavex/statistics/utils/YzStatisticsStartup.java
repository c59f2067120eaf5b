/*
 * Fetches platform parameters on a worker thread, waits for it to finish, then marks startup
 * complete and passes the result to the callback if one is set before doStartup runs.
 */
package com.velsavex.statistics.utils;

import android.content.Context;

import com.velsavex.statistics.params.PlatformParams;
import com.velsavex.statistics.store.DataStore;

import java.util.concurrent.atomic.AtomicBoolean;

public class YzStatisticsStartup {
    public String TAG = YzStatisticsStartup.class.getSimpleName();
    private final Context context;
    /**
     * Returned by completed(); becomes true after the wait ends, even when fetching failed.
     */
    private AtomicBoolean startupComplete = new AtomicBoolean(false);
    public StartupCallback callback;

    public YzStatisticsStartup(Context context, DataStore dataStore) {
        this.context = context;

    }

    public AtomicBoolean completed() {
        return startupComplete;
    }

    /**
     * Carries the worker's result to the caller; the join makes the write visible before it is
     * read.
     */
    private class ParamsHolder {
        private PlatformParams params;

        public PlatformParams getParams() {
            return params;
        }

        public void setParams(PlatformParams params) {
            this.params = params;
        }
    }

    public interface StartupCallback {
        void onStartupComplete(PlatformParams params);
    }

    public void doStartup() {
        final ParamsHolder holder = new ParamsHolder();
        final Thread thread = new Thread() {

            @Override
            public void run() {
                LogUtils.d(TAG, "Starting advertising id retrieval");
                try {
                    // On an exception params stay null, so the callback receives null.
                    holder.setParams(PlatformParams.GetParamsForPlatform(context));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                LogUtils.d(TAG, "Completed advertising id retrieval");
            }

        };

        try {
            thread.start();
            // Blocks until run() returns, so doStartup is synchronous; if interrupted, it
            // continues with params possibly still null.
            thread.join();
        } catch (Exception e) {
            LogUtils.d(TAG, "Error on retrieving ad id + referral " + e.getLocalizedMessage());
        }

        LogUtils.d(TAG, "Set complete");
        startupComplete.set(true);
        if (callback != null)
            callback.onStartupComplete(holder.getParams());
    }

}
