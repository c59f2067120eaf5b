/*
 * Starts the SDK against a server whose connect answer is the given config. It checks the connect
 * request's host, credential and body, and how the config decides which queued events go out. It
 * also checks that a refused connect keeps events queued and saved.
 */
package com.velsavex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.store.SharedPrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stats.StatsServer;

/** Start-up: the connect request, the config it brings, and the queue it releases. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends WithServer {

    @Test
    public void connectSendsPlatformParamsAndItsConfigGovernsTheQueue() throws Exception {
        startServer("{\"event_custom\":false}");
        Application app = RuntimeEnvironment.getApplication();
        // Fixes the ANDROID_ID and installer name that PlatformParams reads, so ad_id and referrer
        // in the connect body are predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");

        init("app-1", "default");
        // Both events are recorded right after init. The test expects the level event to be sent
        // and the custom one dropped, because the config has event_custom false.
        YzStatisticsEventManager.eventWithName("open");
        YzStatisticsEventManager.eventLevel(2, LevelStatus.START);

        StatsServer.Request connect = await("ae/connect", 1).get(0);
        // "default" is neither huaweihy nor googleplay, so the connect goes to the events host,
        // not the intl one.
        assertEquals("events.stats.example", connect.host);
        assertEquals("app-1", connect.appId);
        JSONObject params = new JSONObject(connect.body);
        assertEquals("device-1", params.getString("ad_id"));
        assertEquals("com.android.vending", params.getString("referrer"));
        assertEquals("default", params.getString("channel"));

        StatsServer.Request level = await("ae/glevel", 1).get(0);
        assertEquals(2, new JSONObject(level.body).getInt("level_id"));
        assertTrue("custom events are off", server.requests("ae/event").isEmpty());
    }

    @Test
    public void refusedConnectLeavesEventsQueued() throws Exception {
        startServer("{}");
        // An empty app id Base64-encodes to nothing, so the header is a bare "Basic ". The test
        // expects the server to answer 401.
        init("", "default");
        YzStatisticsEventManager.eventWithName("open");

        assertEquals(401, await("ae/connect", 1).get(0).status);
        settle();
        // On a failed connect, onPostExecute returns before connectSent.set, so the flag stays
        // false.
        assertFalse(YzAnalyticsManager.connectSent.get());
        // Saving shows the event is still held, stored as type "0" and its name with no value
        // fields.
        YzStatisticsEventManager.saveEventDataCache();
        assertEquals("[{\"type\":\"0\",\"name\":\"open\"}]", new SharedPrefsStore(RuntimeEnvironment.getApplication())
                .getString("yzReporAppSessionIdKey", "[]"));
    }
}
