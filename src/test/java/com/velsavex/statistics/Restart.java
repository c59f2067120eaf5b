package com.velsavex.statistics;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The manager keeps its state in static fields, which live on across tests in one Robolectric
 * sandbox: this puts them back as a new process would have them, before init.
 */
final class Restart {

    static void process() throws Exception {
        // Cleared in place, so the same collection objects stay in the fields.
        for (String name : new String[] {"requestProcessingQueue", "requestQueue", "requestTimes"}) {
            ((Map<?, ?>) field(name).get(null)).clear();
        }
        ((List<?>) field("eventAdInfoList").get(null)).clear();
        field("isInit").set(null, false);
        field("adUploadInFlight").set(null, false);
        YzStatisticsEventManager.setSdkConfig(null);
        YzAnalyticsManager.connectSent.set(false);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds the field whatever its access, and setAccessible lets get and set
        // reach it from this test class.
        Field field = YzStatisticsEventManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
