package com.velsavex.statistics.model;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;

import java.util.Map;

/**
 * Builds the key under which an event is deduplicated, queued and timed: one key for each kind of
 * event and each set of values. Keys of system events (names starting with "sys_event") carry
 * "sysytemKey", which puts them under the heartbeat switch.
 */
public class EventKey {

    private static String nameKey(String eventName) {
        // "sys_event_duration" gives "sysytemKey#sys_event_duration" and "open" gives
        // "eventKey#open".
        return (eventName.startsWith("sys_event") ? "sysytemKey" : "eventKey") + "#" + eventName;
    }

    public static String getEventKey(String eventName) {
        return nameKey(eventName);
    }

    public static String getEventKey(String eventName, int eventValue) {
        // "coins" with 5 gives "eventKey#coins#int#5".
        return nameKey(eventName) + "#int#" + eventValue;
    }

    public static String getEventKey(String eventName, String eventValue) {
        return nameKey(eventName) + "#string#" + eventValue;
    }

    public static String getEventKey(String eventName, Map eventValue) {
        // The map's toString is appended; a single entry gives "eventKey#shop#json#{item=sword}".
        return nameKey(eventName) + "#json#" + eventValue;
    }

    public static String getEventKey(int levelNum, LevelStatus levelStatus) {
        // The enum's name is printed: "levelKey#3#START".
        return "levelKey#" + levelNum + "#" + levelStatus;
    }

    public static String getEventKey(int levelNum, LevelStatus levelStatus, long duration) {
        // Equal levels with different durations get different keys.
        return getEventKey(levelNum, levelStatus) + "#" + duration;
    }

    public static String getEventKey(AdType adType, AdStatus adStatus) {
        return "adKey#" + adType + "#" + adStatus;
    }

    public static String getEventKey(AdType adType, AdStatus adStatus, AdEventParameter adParameter) {
        // A null parameter is appended as "null".
        return getEventKey(adType, adStatus) + "#" + adParameter;
    }
}
