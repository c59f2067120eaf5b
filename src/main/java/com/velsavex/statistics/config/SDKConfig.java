package com.velsavex.statistics.config;

import org.json.JSONObject;

/**
 * The switches and the ad upload interval that the stats server answers to the connect request.
 * A switch or interval the server leaves out keeps its default: every kind of event on, ad events
 * uploaded every 30 s.
 */
public class SDKConfig {
    private final boolean eventAd;
    private final boolean eventCustom;
    private final boolean eventHeartBeat;
    private final boolean eventLevel;
    private final long eventAdTime;

    public SDKConfig(JSONObject config) {
        // A key missing from the answer keeps true, so an answer of {} turns every kind of event
        // on.
        eventAd = config.optBoolean("event_ad", true);
        eventCustom = config.optBoolean("event_custom", true);
        eventHeartBeat = config.optBoolean("event_heartbeat", true);
        eventLevel = config.optBoolean("event_level", true);
        // The default is 30000 ms, which is 30 s; the tests send 500 to get a tick every half
        // second.
        eventAdTime = config.optLong("event_ad_time", 30000L);
    }

    public boolean IsEventAd() {
        return eventAd;
    }

    public boolean IsEventCustom() {
        return eventCustom;
    }

    public boolean IsEventHeartBeat() {
        return eventHeartBeat;
    }

    public boolean IsEventLevel() {
        return eventLevel;
    }

    /**
     * The interval between two ad uploads, in milliseconds.
     */
    public long EventAdTime() {
        return eventAdTime;
    }
}
