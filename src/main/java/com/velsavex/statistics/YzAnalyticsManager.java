package com.velsavex.statistics;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.velsavex.statistics.config.SDKConfig;
import com.velsavex.statistics.params.PlatformParams;
import com.velsavex.statistics.store.SharedPrefsStore;
import com.velsavex.statistics.utils.HttpConnection;
import com.velsavex.statistics.utils.LogUtils;
import com.velsavex.statistics.utils.YzStatisticsStartup;
import com.velsavex.statistics.utils.YzStatisticsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class YzAnalyticsManager {
    private static String TAG = "YzAnalyticsManager";

    /**
     * Set once the connect request has gone out; until then events wait in the request queue.
     */
    public static AtomicBoolean connectSent = new AtomicBoolean(false);

    private static PlatformParams platformParams = null;

    /**
     * Starts the SDK: keeps the app id and channel, opens a new session, starts the event manager
     * (which replays the events stored by the last run), reads the platform params and sends the
     * connect request with them.
     */
    public static void init(Context context, String appId, String channel) {
        YzStatisticsUtils.appId = appId;
        YzStatisticsUtils.channel = channel;
        // A new session id on every call, so a second init starts a new session rather than
        // continuing the last one.
        YzStatisticsUtils.sessionId = UUID.randomUUID().toString();
        // Started before the platform params are read, so the event manager is ready when the
        // connect answer calls processQueue.
        YzStatisticsEventManager.init(context);

        YzStatisticsStartup startup = new YzStatisticsStartup(context, new SharedPrefsStore(context));
        // The callback is set before doStartup, so a startup that completes at once still reaches
        // it.
        startup.callback = new YzStatisticsStartup.StartupCallback() {
            @Override
            public void onStartupComplete(PlatformParams params) {
                platformParams = params;
                // No second connect is sent while one is still being processed.
                if (!YzStatisticsEventManager.requestIsProcessing("connect")) {
                    // Runs on the thread pool, not the serial default executor, so the connect
                    // does not wait behind other AsyncTasks.
                    new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };
        startup.doStartup();
    }

    /**
     * The params sent with every request, as a new map each call, since callers add to it.
     */
    public static Map<String, Object> getStaticParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Until the startup completes, platformParams is null and only the channel is sent.
        if (platformParams != null) {
            params.put("ad_id", platformParams.getAdvertisingId());
            params.put("referrer", platformParams.getReferrer());
        }
        params.put("channel", YzStatisticsUtils.channel);
        return params;
    }

    /**
     * Posts the static params to ae/connect. The server answers with the SDK's config; once it has,
     * the queued events are sent and the ad upload timer starts. On failure nothing is sent and the
     * events stay queued.
     */
    private static class ConnectTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The app id is the Basic credential, URL-safe and without line breaks; for example,
            // "app-1" is sent as "Basic YXBwLTE=".
            String encoded = Base64.encodeToString(YzStatisticsUtils.appId.getBytes(),
                    Base64.URL_SAFE | Base64.NO_WRAP);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Basic " + encoded);

            String host = "https://events.stats.example/";
            // channel must be set before this runs, since equals on a null channel throws.
            if (YzStatisticsUtils.channel.equals("huaweihy") || YzStatisticsUtils.channel.equals("googleplay")) {
                host = "https://intl.stats.example/";
            }
            HttpConnection connection = new HttpConnection();
            // A non-200 answer or an I/O failure returns null, which onPostExecute takes as a
            // failed connect.
            if (!connection.connect(host + "ae/connect", getStaticParams(), headers)) {
                return null;
            }
            try {
                return new JSONObject(connection.getResponse());
            } catch (JSONException e) {
                LogUtils.e(TAG, "connect answer is no config: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject config) {
            // Nothing retries here; connectSent stays false and the queue waits.
            if (config == null) {
                LogUtils.d(TAG, "connect failed, events stay queued");
                return;
            }
            // The config is set before the flag and the drain, so the queued events are sent under
            // the server's switches.
            YzStatisticsEventManager.setSdkConfig(new SDKConfig(config));
            connectSent.set(true);
            YzStatisticsEventManager.processQueue();
            YzStatisticsEventManager.initEventAdTimeTask();
        }
    }
}
