package com.velsavex.statistics.store;

/**
 * Key-value storage that outlives the process.
 */
public interface DataStore {
    /**
     * Returns defaultValue for a key never written, as SharedPrefsStore does.
     */
    String getString(String key, String defaultValue);

    void putString(String key, String value);
}
