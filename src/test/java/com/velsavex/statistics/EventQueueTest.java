/*
 * Drives the event manager without YzAnalyticsManager.init, so no connect happens and every
 * accepted event stays in the queue. The queue is read back through the JSON array that
 * saveEventDataCache writes under yzReporAppSessionIdKey. The tests cover deduplication, the
 * stored shape of each kind of event, the config switches and refusal of empty input.
 */
package com.velsavex.statistics;

import static org.junit.Assert.assertEquals;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.config.SDKConfig;
import com.velsavex.statistics.model.AdEventParameter;
import com.velsavex.statistics.store.SharedPrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** What the SDK does before connect, with no server: queue, switches, storage. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    @Before
    public void start() throws Exception {
        Restart.process();
        YzStatisticsEventManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Flushes the queue into preferences and returns the stored array text, with "[]" if the key
     * was never written.
     */
    private static String saved() throws Exception {
        YzStatisticsEventManager.saveEventDataCache();
        return new SharedPrefsStore(RuntimeEnvironment.getApplication()).getString("yzReporAppSessionIdKey", "[]");
    }

    @Test
    public void eventsBeforeConnectAreQueuedOnceAndSavedAsJson() throws Exception {
        YzStatisticsEventManager.eventWithName("open");
        // The second identical "open" is expected to merge with the first, so eight calls leave
        // seven entries.
        YzStatisticsEventManager.eventWithName("open");
        YzStatisticsEventManager.eventWithNameAndValue("coins", 5);
        YzStatisticsEventManager.eventWithNameAndValue("mode", "hard");
        YzStatisticsEventManager.eventWithNameAndValue("shop", Collections.singletonMap("item", "sword"));
        YzStatisticsEventManager.eventLevel(3, LevelStatus.START);
        YzStatisticsEventManager.eventAd(AdType.BANNER, AdStatus.SHOW);
        AdEventParameter parameter = new AdEventParameter("unit-7");
        parameter.setCode(2);
        parameter.setMsg("no fill");
        YzStatisticsEventManager.eventAdWithObj(AdType.REWARD_VIDEO, AdStatus.LOAD_FAIL, parameter);

        JSONArray stored = new JSONArray(saved());
        assertEquals(7, stored.length());
        assertEquals("{\"type\":\"0\",\"name\":\"open\"}", stored.getJSONObject(0).toString());
        assertEquals(5, stored.getJSONObject(1).getInt("intValue"));
        assertEquals("hard", stored.getJSONObject(2).getString("strValue"));
        assertEquals("sword", stored.getJSONObject(3).getJSONObject("objValue").getString("item"));
        JSONObject level = stored.getJSONObject(4);
        assertEquals("eventLevel", level.getString("type"));
        assertEquals("START", level.getString("levelStatus"));
        // Ad events are stored as EventAdInfo.toJsonData builds them: enum names, and an empty
        // ad_id when no parameter was given.
        assertEquals("{\"ad_type\":\"BANNER\",\"ad_status\":\"SHOW\",\"ad_id\":\"\"}", stored.getJSONObject(5).toString());
        JSONObject ad = stored.getJSONObject(6);
        assertEquals("unit-7", ad.getString("ad_id"));
        // msg was set but tag was not, so putOpt leaves tag out of ad_info. code 2 is kept as a
        // number.
        assertEquals("{\"code\":2,\"msg\":\"no fill\"}", ad.getJSONObject("ad_info").toString());
    }

    @Test
    public void switchedOffKindsAreDropped() throws Exception {
        // Custom, level and ad are switched off, while heartbeat keeps its default of true.
        YzStatisticsEventManager.setSdkConfig(new SDKConfig(new JSONObject(
                "{\"event_custom\":false,\"event_level\":false,\"event_ad\":false}")));
        YzStatisticsEventManager.eventWithName("open");
        YzStatisticsEventManager.eventLevel(1, LevelStatus.START);
        YzStatisticsEventManager.eventAd(AdType.BANNER, AdStatus.SHOW);
        // A name starting with sys_event falls under the heartbeat switch, not the custom one, so
        // only this event is kept.
        YzStatisticsEventManager.eventWithNameAndValue("sys_event_duration", 30);
        assertEquals("[{\"type\":\"int\",\"name\":\"sys_event_duration\",\"intValue\":30}]", saved());

        // The new config replaces the old one in full: custom is back on by default and heartbeat
        // is off. The second read expects only "close", not the entries from the earlier save.
        YzStatisticsEventManager.setSdkConfig(new SDKConfig(new JSONObject("{\"event_heartbeat\":false}")));
        YzStatisticsEventManager.eventWithNameAndValue("sys_event_duration", 40);
        YzStatisticsEventManager.eventWithName("close");
        assertEquals("[{\"type\":\"0\",\"name\":\"close\"}]", saved());
    }

    @Test
    public void emptyNameOrStringValueIsRefused() throws Exception {
        // Each call is refused, for an empty name in the no-value and int forms and for an empty
        // string value, so nothing is queued.
        YzStatisticsEventManager.eventWithName("");
        YzStatisticsEventManager.eventWithNameAndValue("", 1);
        YzStatisticsEventManager.eventWithNameAndValue("mode", "");
        assertEquals("[]", saved());
    }
}
