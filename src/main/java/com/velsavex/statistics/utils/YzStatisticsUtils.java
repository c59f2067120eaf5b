package com.velsavex.statistics.utils;

import java.util.Arrays;
import java.util.List;

public class YzStatisticsUtils {
    /**
     * These are null until YzAnalyticsManager.init sets them.
     */
    public static String appId;
    public static String channel;
    public static String sessionId;

    /** The server's codes of the value types, by position: "0" is 0, "int" 1, "string" 2, "json" 3. */
    private static final List<String> VALUE_TYPE_CODES = Arrays.asList("0", "int", "string", "json");

    public static boolean isNullOrEmpty(String value) {
        // Both null and "" count as empty.
        return value == null || value.isEmpty();
    }

    /**
     * The code sent as event_value_type; -1 for a type the server has no code for.
     */
    public static int getCodeByValueType(String valueType) {
        // For example, "json" gives 3, while "eventLevel", "eventAd" and "eventAdWithObjValue"
        // give -1.
        return VALUE_TYPE_CODES.indexOf(valueType);
    }
}
