/*
 * Ad formats, each with a fixed integer key from 1 to 5.
 */
package com.velsavex.statistics.config;

public enum AdType {
    SPLASH(1), BANNER(2), INTERSTITIAL(3), REWARD_VIDEO(4), NATIVE(5);

    public final int key;

    AdType(int key) {
        this.key = key;
    }
}
