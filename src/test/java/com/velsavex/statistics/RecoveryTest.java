/*
 * Checks four things. Events survive a process restart through stored data. An event recorded
 * again after a failed send keeps its first timestamp. The ad timer retries a failed upload. An ad
 * event recorded while a batch is being read goes into the next batch. The tests close and reopen
 * the server and advance the main looper's clock to fire the ad timer.
 */
package com.velsavex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.model.AdEventParameter;
import com.velsavex.statistics.model.EventName;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import stats.StatsServer;

/** Events outlive a restart, a failed send, a failed ad upload and an upload that they meet. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest extends WithServer {

    @Test
    public void storedEventsAreSentAfterTheNextStart() throws Exception {
        YzStatisticsEventManager.init(RuntimeEnvironment.getApplication());
        YzStatisticsEventManager.eventWithNameAndValue("coins", 5);
        YzStatisticsEventManager.eventLevel(3, LevelStatus.FAIL);
        YzStatisticsEventManager.eventAdWithObj(AdType.NATIVE, AdStatus.SHOW, new AdEventParameter("unit-3"));
        // Three events are saved and crash_seen is then added to the stored data directly, so four
        // events should reach the next start.
        YzStatisticsEventManager.saveEventDataCache();
        YzStatisticsEventManager.addEventNameDataCache(new EventName("crash_seen"));

        // The events reach the new start only through what was saved and added above.
        Restart.process();
        startServer("{}");
        init("app-3", "default");

        // Two custom sends are expected (coins and crash_seen), one level send with level 3 and
        // one ad upload.
        assertEquals(2, await("ae/event", 2).size());
        assertEquals(3, new JSONObject(await("ae/glevel", 1).get(0).body).getInt("level_id"));
        assertTrue(await("ae/ad", 1).get(0).body.contains("\"ad_type\":\"NATIVE\",\"ad_status\":\"SHOW\",\"ad_id\":\"unit-3\""));
    }

    @Test
    public void eventRecordedAgainAfterFailedSendArrivesWithItsFirstTime() throws Exception {
        startConnected("{}", "app-4", "default");

        // With the server closed, the first send of x fails. The server comes back after more than
        // a second and x is recorded again. The sent time must lie within a second of the first
        // recording, not the second one.
        server.close();
        long first = System.currentTimeMillis();
        YzStatisticsEventManager.eventWithName("x");
        settle();
        Thread.sleep(1100);
        startServer("{}");
        YzStatisticsEventManager.eventWithName("x");

        long time = new JSONObject(await("ae/event", 1).get(0).body).getLong("time");
        assertTrue(time >= first && time < first + 1000);
    }

    @Test
    public void failedAdUploadIsSentAgainOnALaterTick() throws Exception {
        // An event_ad_time of 500 makes the ad timer tick every 500 ms of looper time.
        startConnected("{\"event_ad_time\":500}", "app-5", "default");

        server.close();
        YzStatisticsEventManager.eventAd(AdType.INTERSTITIAL, AdStatus.CLOSE);
        // The first tick fires while the server is down, so that upload fails. The tick after the
        // restart is expected to send the same event exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        startServer("{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        List<StatsServer.Request> uploads = await("ae/ad", 1);
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).body.contains("\"ad_type\":\"INTERSTITIAL\",\"ad_status\":\"CLOSE\""));
    }

    @Test
    public void adEventRecordedWhileABatchIsReadGoesInTheNextBatch() throws Exception {
        startConnected("{\"event_ad_time\":500}", "app-6", "default");

        // While the upload reads this event, another thread records one more.
        YzStatisticsEventManager.eventAdWithObj(AdType.BANNER, AdStatus.SHOW, new AdEventParameter("unit-6") {
            private boolean read;

            @Override
            public String getAdId() {
                if (!read) {
                    read = true;
                    Thread other = new Thread(() -> YzStatisticsEventManager.eventAd(AdType.BANNER, AdStatus.CLICK));
                    other.start();
                    try {
                        // The 300 ms bound keeps the test moving if the other thread cannot finish
                        // while the read is in progress.
                        other.join(300);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.getAdId();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Two uploads are expected: the first holds only unit-6, and the second holds only the
        // CLICK recorded during the first read.
        List<StatsServer.Request> uploads = await("ae/ad", 2);
        assertEquals(2, uploads.size());
        assertTrue(uploads.get(0).body.contains("unit-6") && !uploads.get(0).body.contains("CLICK"));
        assertTrue(uploads.get(1).body.contains("\"ad_status\":\"CLICK\"") && !uploads.get(1).body.contains("unit-6"));
    }
}
