/*
 * Ad lifecycle stages, each with a fixed integer key from 1 to 7.
 */
package com.velsavex.statistics.config;

public enum AdStatus {
    REQUEST(1), LOAD_SUCCESS(2), LOAD_FAIL(3), SHOW(4), CLICK(5), CLOSE(6), REWARD(7);

    public final int key;

    AdStatus(int key) {
        this.key = key;
    }
}
