package com.velsavex.statistics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.model.AdEventParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's use of the SDK, run under Robolectric against the stats server's
 * stand-in (see README). Surefire runs it only when asked: -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The events below are recorded before connect is answered, so they go out once it is.
        YzAnalyticsManager.init(app, "example-app", "default");

        YzStatisticsEventManager.eventWithName("open_shop");
        YzStatisticsEventManager.eventWithNameAndValue("coins", 50);
        YzStatisticsEventManager.eventLevel(1, LevelStatus.START);
        // START then SUCCESS of the same level; the level event's duration is computed from the
        // two.
        YzStatisticsEventManager.eventLevel(1, LevelStatus.SUCCESS);
        YzStatisticsEventManager.eventAd(AdType.BANNER, AdStatus.SHOW);
        YzStatisticsEventManager.eventAdWithObj(AdType.REWARD_VIDEO, AdStatus.REWARD, new AdEventParameter("unit-1"));

        // The app's main thread: runs the connect answer, the queued events' sends and the first
        // ad upload as they come back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // 100 rounds of idle plus 30 ms give the background sends about 3 s.
            Thread.sleep(30);
        }
        // On the app's exit: whatever is still unsent is kept for the next start.
        YzStatisticsEventManager.saveEventDataCache();
    }
}
