package com.velsavex.statistics.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A DataStore over the SDK's own SharedPreferences file.
 */
public class SharedPrefsStore implements DataStore {
    private final SharedPreferences preferences;

    public SharedPrefsStore(Context context) {
        // MODE_PRIVATE keeps the "yz_statistics" file readable by this app only; the tests read
        // the same name.
        preferences = context.getSharedPreferences("yz_statistics", Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Written at once, as the events saved on the app's exit must be on disk before the process
     * ends.
     */
    @Override
    public void putString(String key, String value) {
        // commit blocks until the write is done; apply would return first.
        preferences.edit().putString(key, value).commit();
    }
}
