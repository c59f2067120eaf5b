package com.velsavex.statistics;

import com.velsavex.statistics.utils.YzStatisticsUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class YzAnalyticsManager {
    /**
     * Set once the connect request has gone out; until then events wait in the request queue.
     */
    public static AtomicBoolean connectSent = new AtomicBoolean(false);

    /**
     * The params sent with every request, as a new map each call, since callers add to it.
     */
    public static Map<String, Object> getStaticParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("channel", YzStatisticsUtils.channel);
        return params;
    }
}
