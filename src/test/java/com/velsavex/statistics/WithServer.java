package com.velsavex.statistics;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stats.StatsServer;

/**
 * Runs each test in a new process's state against its own in-process stand-in of the stats
 * server, which the JVM reaches as its HTTPS proxy.
 */
public abstract class WithServer {
    protected StatsServer server;

    @Before
    public void restart() throws Exception {
        Restart.process();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // server is still null when a test fails before startServer.
            server.close();
        }
    }

    protected void startServer(String config) throws Exception {
        server = new StatsServer(0, config);
        // These properties are JVM-wide, so each test points them at its own server's port before
        // init opens a connection.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    protected static void init(String appId, String channel) {
        YzAnalyticsManager.init(RuntimeEnvironment.getApplication(), appId, channel);
    }

    /** Starts the stand-in and the SDK, and waits until the connect answer has been handled. */
    protected void startConnected(String config, String appId, String channel) throws Exception {
        startServer(config);
        init(appId, channel);
        await("ae/connect", 1);
        // Waiting for the connect request alone is not enough; settle lets the answer be handled
        // before a test sends events.
        settle();
    }

    /** Runs the main looper until count requests have reached path, 10 s at most. */
    protected List<StatsServer.Request> await(String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<StatsServer.Request> found = server.requests(path);
        // After 10 s this returns fewer than count requests, and the caller's assertions report
        // it.
        while (found.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to send while the looper runs what they
            // post.
            Thread.sleep(20);
            found = server.requests(path);
        }
        return found;
    }

    /** Runs the main looper until no task is running and nothing is left to post, 10 s at most. */
    protected static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        // Runs anything the last task posted after the loop's final check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
