/*
 * Drives each public event call of the SDK once after a completed connect, then reads back what
 * the in-process stats server received on each path and checks the JSON fields there. bodies
 * collects the requests for one path and indexes them so each assertion can fetch its event
 * directly.
 */
package com.velsavex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.model.AdEventParameter;
import com.velsavex.statistics.utils.YzStatisticsUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stats.StatsServer;

/** After connect, each kind of event reaches its path with the fields the SDK puts. */
@RunWith(RobolectricTestRunner.class)
public class SendTest extends WithServer {

    /**
     * Waits for count requests on path, checks that each went to the host and app id set up in the
     * test, and keys each body by event_key, else status, else "" when it has neither.
     */
    private Map<String, JSONObject> bodies(String path, int count) throws Exception {
        Map<String, JSONObject> bodies = new HashMap<String, JSONObject>();
        for (StatsServer.Request request : await(path, count)) {
            assertEquals("intl.stats.example", request.host);
            assertEquals("app-2", request.appId);
            JSONObject body = new JSONObject(request.body);
            bodies.put(body.optString("event_key", body.optString("status")), body);
        }
        // This fails if fewer than count requests came within await's 10 s, or if two bodies share
        // a key and one replaces the other.
        assertEquals(count, bodies.size());
        return bodies;
    }

    @Test
    public void eachKindReachesItsPath() throws Exception {
        startConnected("{\"event_ad_time\":500}", "app-2", "googleplay");

        YzStatisticsEventManager.eventWithName("open");
        YzStatisticsEventManager.eventWithNameAndValue("mode", "hard");
        YzStatisticsEventManager.eventWithNameAndValue("coins", 5);
        YzStatisticsEventManager.eventWithNameAndValue("shop", Collections.singletonMap("item", "sword"));
        YzStatisticsEventManager.eventWithNameAndValue("sys_event_duration", 60);
        Map<String, Object> crash = new HashMap<String, Object>();
        crash.put("error", "boom");
        crash.put("error_stack", "at x");
        YzStatisticsEventManager.eventWithNameAndValue("sys_event_crash", crash);
        YzStatisticsEventManager.eventLevel(4, LevelStatus.START);
        YzStatisticsEventManager.eventLevel(4, LevelStatus.SUCCESS);
        YzStatisticsEventManager.eventAd(AdType.BANNER, AdStatus.SHOW);
        YzStatisticsEventManager.eventAdWithObj(AdType.SPLASH, AdStatus.CLICK, new AdEventParameter("unit-1"));

        // Only four of the calls arrive here: the duration and crash names, the level calls and
        // the ad calls each go to their own path, as the later blocks check.
        Map<String, JSONObject> events = bodies("ae/event", 4);
        JSONObject open = events.get("open");
        // The value type follows the value given, as asserted below: 0 with no value, 1 for a
        // number (sent as the string "5"), 2 for a string, 3 for a map.
        assertEquals(0, open.getInt("event_value_type"));
        assertEquals(2, open.getInt("event_type"));
        assertTrue(open.getLong("time") > 0);
        assertFalse(open.has("event_value"));
        assertEquals("hard", events.get("mode").getString("event_value"));
        assertEquals(2, events.get("mode").getInt("event_value_type"));
        assertEquals("5", events.get("coins").getString("event_value"));
        assertEquals(1, events.get("coins").getInt("event_value_type"));
        assertEquals("sword", events.get("shop").getJSONObject("event_value").getString("item"));
        assertEquals(3, events.get("shop").getInt("event_value_type"));

        JSONObject duration = bodies("ae/duration", 1).get("");
        assertEquals(60, duration.getInt("duration"));
        assertEquals(YzStatisticsUtils.sessionId, duration.getString("session_id"));
        JSONObject error = bodies("ae/elog", 1).get("");
        assertEquals("boom", error.getString("error"));
        assertEquals("at x", error.getString("error_stack"));

        // Level bodies are keyed by their status, so the two calls give keys "1" and "3"; only the
        // one keyed "3" carries a duration.
        Map<String, JSONObject> levels = bodies("ae/glevel", 2);
        assertFalse(levels.get("1").has("duration"));
        assertEquals(0, levels.get("3").getLong("duration"));
        assertEquals(4, levels.get("3").getInt("level_id"));

        // Ad events are held back until the main looper's clock has advanced by the configured 500
        // ms, and are then sent together in a single request.
        assertTrue(server.requests("ae/ad").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        JSONArray ads = bodies("ae/ad", 1).get("").getJSONArray("ad_data");
        // Both ads are sent in call order; the one without an AdEventParameter has an empty ad_id
        // and no ad_info.
        assertEquals("[{\"ad_type\":\"BANNER\",\"ad_status\":\"SHOW\",\"ad_id\":\"\"},"
                + "{\"ad_type\":\"SPLASH\",\"ad_status\":\"CLICK\",\"ad_id\":\"unit-1\",\"ad_info\":{\"code\":0}}]", ads.toString());
    }
}
