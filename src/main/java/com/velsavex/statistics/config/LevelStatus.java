/*
 * Level progress states with fixed keys: start 1, fail 2, success 3.
 */
package com.velsavex.statistics.config;

public enum LevelStatus {
    START(1), FAIL(2), SUCCESS(3);

    public final int key;

    LevelStatus(int key) {
        this.key = key;
    }
}
