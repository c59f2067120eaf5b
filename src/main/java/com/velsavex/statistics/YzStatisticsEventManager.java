/*
 * Collects analytics events (custom events with no value, a string, an int or a map, level
 * progress, and ad events) and sends them to a stats server, holding them back until
 * YzAnalyticsManager.connectSent is set. Custom and level events each go out as their own
 * EventRequestTask; before the connect flag is set, or after a failed send, they wait in
 * requestQueue, which processQueue replays and saveEventDataCache persists together with the ad
 * list, for RequestDataCache to replay when init runs. Ad events instead collect in
 * eventAdInfoList and leave in batches through AdEventUploadTask, started by the timer from
 * initEventAdTimeTask. All state is static; requestProcessingQueue and requestTimes track, per
 * event key, when a send began and when the event was first requested. init must run before any
 * method that touches dataStore, and setSdkConfig before initEventAdTimeTask.
 */
package com.velsavex.statistics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.config.SDKConfig;
import com.velsavex.statistics.model.AdEventParameter;
import com.velsavex.statistics.model.EventAdInfo;
import com.velsavex.statistics.model.EventKey;
import com.velsavex.statistics.model.EventName;
import com.velsavex.statistics.store.DataStore;
import com.velsavex.statistics.store.SharedPrefsStore;
import com.velsavex.statistics.utils.HttpConnection;
import com.velsavex.statistics.utils.LogUtils;
import com.velsavex.statistics.utils.YzStatisticsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Class:    com.velsavex.statistics.YzStatisticsEventManager
 *
 * Overview: Control communications regarding
 *           YzStatistics events
 */

public class YzStatisticsEventManager {
    private static String TAG = "YzStatisticsEventManager";

    /**
     * Set before the context check, so init runs its body at most once, even when that first call
     * had a null context and set nothing up.
     */
    private static boolean isInit = false;
    /**
     * Maps an event key to the millisecond time its send was marked as started;
     * requestIsProcessing treats an entry older than its threshold as expired and drops it.
     */
    private static Map<String, Long> requestProcessingQueue = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    /**
     * Pending events keyed by EventKey, each value an EventName; a key already present makes
     * addRequestQueue a no-op, and insertion order is the order processQueue and
     * saveEventDataCache walk. Code that iterates it locks the map itself, as a synchronizedMap
     * requires.
     */
    private static Map<String, Object> requestQueue = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /**
     * Only the first time per key is kept, so a retried event still reports when it was first
     * requested; the entry is removed only after a successful send.
     */
    private static Map<String, Long> requestTimes = Collections.synchronizedMap(new LinkedHashMap<String, Long>());  //事件首次请求时间

    /**
     * Ad events waiting for the next batch upload; the list itself is the lock for batching,
     * trimming and saving it.
     */
    private static List<EventAdInfo> eventAdInfoList = Collections.synchronizedList(new ArrayList<EventAdInfo>());
    private static List<EventAdInfo> recordEventList = Collections.synchronizedList(new ArrayList<EventAdInfo>());
    /**
     * Number of entries the last AdEventUploadTask serialized from the head of eventAdInfoList;
     * removeTaskList removes exactly that many, and it is reset to 0 whenever the list is cleared
     * for size.
     */
    private static int requestAdTaskIndex = 0;
    /**
     * Handler() with no Looper argument binds to the Looper of the thread that initializes this
     * class; the ad timer posts onto it.
     */
    private static Handler taskHandler = new Handler();
    private static boolean taskIsRunning = false;
    private static SDKConfig sdkConfig = null;
    private static DataStore dataStore = null;

    /**
     * Milliseconds an in-flight mark stays valid: 30000 for the key "connect", 1000 for every
     * other key.
     */
    private static long connectThreshold = 30000L;
    private static long requestThreshold = 1000L;
    /**
     * Time of the last LevelStatus.START in milliseconds; stays 0 until one is seen.
     */
    private static long startLevelTime = 0;

    private static Context context = null;
    /**
     * True from when processTaskList starts an ad upload until that upload succeeds or fails, so
     * processTaskList does not start another while one is running.
     */
    private static boolean adUploadInFlight = false;

    /**
     * Replays events persisted by saveEventDataCache or addEventNameDataCache. The stored array is
     * read and the key reset to "[]" before replaying, and each entry goes back through the public
     * event methods and so into the queues again.
     */
    private static void RequestDataCache() {
        try {
            String eventData = dataStore.getString("yzReporAppSessionIdKey", "[]");
            dataStore.putString("yzReporAppSessionIdKey", "[]");
            LogUtils.i(TAG, "RequestDataCache  eventData=" + eventData);

            // A JSONException from a malformed entry ends the loop; the entries after it are not
            // replayed, since the stored copy is already reset.
            JSONArray RequestData = new JSONArray(eventData);
            for (int i = 0; i < RequestData.length(); ++i) {
                JSONObject item = (JSONObject)RequestData.get(i);
                // Entries with "type" are custom or level events in the layout
                // addEventNameDataCache writes; a type matching no branch is skipped.
                if (item.has("type")){// 0 string int
                    String type = item.getString("type");
                    if (type.equals("0")) {
                        eventWithName(item.getString("name"));
                    } else if (type.equals("string")) {
                        eventWithNameAndValue(item.getString("name"), item.getString("strValue"));
                    } else if (type.equals("int")) {
                        eventWithNameAndValue(item.getString("name"), item.getInt("intValue"));
                    } else if (type.equals("json")) {
                        JSONObject obj = item.getJSONObject("objValue");
                        Iterator<String> it = obj.keys();
                        Map<String, Object> objValue = new HashMap<String, Object>();
                        while (it.hasNext()) {
                            String key = it.next();
                            objValue.put(key, obj.get(key));
                        }
                        eventWithNameAndValue(item.getString("name"), objValue);
                    } else if (type.equals("eventLevel")) {
                        // The stored entry has no duration, so eventLevel computes one from
                        // startLevelTime at replay time.
                        eventLevel(item.getInt("levelNum"), LevelStatus.valueOf(item.getString("levelStatus")));
                    }

                }else if (item.has("ad_type")){
                    // Entries with "ad_type" are ad events; ad_status and ad_id must be present,
                    // while ad_info is optional.
                    AdType adType = AdType.valueOf(item.getString("ad_type"));
                    AdStatus adStatus = AdStatus.valueOf(item.getString("ad_status"));
                    String adId = item.getString("ad_id");
                    AdEventParameter adEventParameter = new AdEventParameter("");
                    if (!YzStatisticsUtils.isNullOrEmpty(adId)) {
                        adEventParameter.setAdId(adId);
                    }
                    if (item.has("ad_info")) {
                        JSONObject obj = item.getJSONObject("ad_info");
                        if (obj.has("code")) {
                            adEventParameter.setCode(obj.getInt("code"));
                        }
                        if (obj.has("msg")) {
                            adEventParameter.setMsg(obj.getString("msg"));
                        }
                        if (obj.has("tag")) {
                            adEventParameter.setTag(obj.getString("tag"));
                        }
                    }

                    // code, msg and tag only reach eventAdWithObj; when no ad id is stored the
                    // event is recorded without any parameters.
                    if (YzStatisticsUtils.isNullOrEmpty(adEventParameter.getAdId())) {
                        eventAd(adType, adStatus);
                    } else {
                        eventAdWithObj(adType, adStatus, adEventParameter);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one event to the stored array rather than replacing it, in the same layout
     * saveEventDataCache writes, reading and writing the store without locking. A type other than
     * the five handled gets an entry holding only "type", which RequestDataCache skips.
     */
    public static void addEventNameDataCache(EventName eventName){
        try {
            String eventData = dataStore.getString("yzReporAppSessionIdKey", "[]");
            JSONArray eventArray = new JSONArray(eventData);
            JSONObject eventJson = new JSONObject();
            String valueType = eventName.getType();
            eventJson.put("type", valueType);
            if (valueType.equals("0")) {
                String name = eventName.getName();
                eventJson.put("name", name);
            } else if (valueType.equals("string")) {
                eventJson.put("name", eventName.getName());
                eventJson.put("strValue", eventName.getValue());
            } else if (valueType.equals("int")) {
                eventJson.put("name", eventName.getName());
                eventJson.put("intValue", eventName.getIntValue());
            } else if (valueType.equals("json")) {
                eventJson.put("name", eventName.getName());
                JSONObject objectJson = new JSONObject(eventName.getObjValue());
                eventJson.put("objValue", objectJson);
            } else if (valueType.equals("eventLevel")) {
                // Level entries carry neither a name nor a duration.
                eventJson.put("levelNum", eventName.getLevelNum());
                eventJson.put("levelStatus", eventName.getLevelStatus());
            }
            eventArray.put(eventJson);
            LogUtils.i(TAG, "addEventDataCache  eventData=" + eventJson.toString() + " #DataCache size=" + eventArray.length());
            dataStore.putString("yzReporAppSessionIdKey", eventArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // 这里加入了事件的删重判断  和加入item:EventName
    private static boolean addRequestQueue(int levelNum, LevelStatus levelStatus) {
        // Each addRequestQueue overload builds the key with EventKey for its argument kind,
        // returns false without touching the map if that key is already queued, else stores a new
        // EventName and returns true; check and put happen under one lock.
        synchronized (requestQueue) {
            String key = EventKey.getEventKey(levelNum, levelStatus);
            if (requestQueue.containsKey(key)){
                return false;
            }
            EventName eventName = new EventName(levelNum, levelStatus);
            requestQueue.put(key, eventName);
            return true;
        }
    }
    /**
     * Unlike the two-argument form, the key here includes the duration, so the same level and
     * status with another duration is a separate entry.
     */
    private static boolean addRequestQueue(int levelNum, LevelStatus levelStatus, long duration) {
        synchronized (requestQueue) {
            String key = EventKey.getEventKey(levelNum, levelStatus, duration);
            if (requestQueue.containsKey(key)){
                return false;
            }
            EventName eventName = new EventName(levelNum, levelStatus, duration);
            requestQueue.put(key, eventName);
            return true;
        }
    }

    /**
     * Re-queues a failed EventRequestTask according to its valueType; an unrecognized type is not
     * queued and returns false. It reaches the map only through the other overloads, which do
     * their own locking.
     */
    private static boolean addRequestQueue(EventRequestTask requestTask) {
        String valueType = requestTask.valueType;
        if (valueType.equals("0")) {
            return addRequestQueue(requestTask.eventName);
        } else if (valueType.equals("string")) {
            return addRequestQueue(requestTask.eventName, requestTask.strValue);
        } else if (valueType.equals("int")) {
            return addRequestQueue(requestTask.eventName, requestTask.intValue);
        } else if (valueType.equals("json")) {
            return addRequestQueue(requestTask.eventName, requestTask.objValue);
        } else if (valueType.equals("eventAd")) {
            return addRequestQueue(requestTask.adType, requestTask.adStatus);
        } else if (valueType.equals("eventAdWithObjValue")) {
            return addRequestQueue(requestTask.adType, requestTask.adStatus, requestTask.adParameter);
        } else if (valueType.equals("eventLevel")) {
            return addRequestQueue(requestTask.levelNum, requestTask.levelStatus, requestTask.duration);
        }
        return false;
    }

    private static boolean addRequestQueue(AdType adType, AdStatus adStatus) {
        synchronized (requestQueue) {
            String key = EventKey.getEventKey(adType, adStatus);
            if (requestQueue.containsKey(key)){
                return false;
            }
            EventName eventName = new EventName(adType, adStatus);
            requestQueue.put(key, eventName);
            return true;
        }
    }

    private static boolean addRequestQueue(AdType adType, AdStatus adStatus, AdEventParameter adParameter) {
        synchronized (requestQueue) {
            String key = EventKey.getEventKey(adType, adStatus, adParameter);
            if (requestQueue.containsKey(key)){
                return false;
            }
            EventName eventName = new EventName(adType, adStatus, adParameter);
            requestQueue.put(key, eventName);
            return true;
        }
    }


    private static boolean addRequestQueue(String eventName) {
        LogUtils.d(TAG, "addRequestQueue EventName");
        synchronized (requestQueue) {
            String key = EventKey.getEventKey(eventName);
            if (requestQueue.containsKey(key)){
                return false;
            }
            EventName behaviorEvent = new EventName(eventName);
            requestQueue.put(key, behaviorEvent);
            return true;
        }
    }

    private static boolean addRequestQueue(String eventName, int eventValue) {
        synchronized (requestQueue) {
            String key = EventKey.getEventKey(eventName, eventValue);
            if (requestQueue.containsKey(key)){
                return false;
            }
            EventName behaviorEvent = new EventName(eventName, eventValue);
            requestQueue.put(key, behaviorEvent);
            return true;
        }
    }

    private static boolean addRequestQueue(String eventName, String eventValue) {
        synchronized (requestQueue) {
            String key = EventKey.getEventKey(eventName, eventValue);
            if (requestQueue.containsKey(key)){
                return false;
            }
            EventName behaviorEvent = new EventName(eventName, eventValue);
            requestQueue.put(key, behaviorEvent);
            return true;
        }
    }

    private static boolean addRequestQueue(String eventName, Map eventValue) {
        synchronized (requestQueue) {
            String key = EventKey.getEventKey(eventName, eventValue);
            if (requestQueue.containsKey(key)){
                return false;
            }
            EventName behaviorEvent = new EventName(eventName, eventValue);
            requestQueue.put(key, behaviorEvent);
            return true;
        }
    }

    /**
     * Keeps the first timestamp: a key requested at 1000 ms and again at 5000 ms keeps 1000.
     */
    private static void addRequestTime(String eventKey) {
        if (!requestTimes.containsKey(eventKey)) {
            requestTimes.put(eventKey, System.currentTimeMillis());
        }
    }

    /**
     * Without an SDKConfig each check allows the event; once one is set, the matching switch
     * decides.
     */
    private static boolean checkEventAd () {
        if (sdkConfig != null) {
            return sdkConfig.IsEventAd();
        }
        return true;
    }

    /**
     * With a config, a key containing "sysytemKey" is decided by the heartbeat switch and any
     * other key by the custom-event switch; without one, every key passes.
     */
    public static boolean checkEventCustom(String key) {
        if (sdkConfig != null) {
            // 拆分key 判断上报内容
            if (key.contains("sysytemKey")) {
                return sdkConfig.IsEventHeartBeat();
            }
            return sdkConfig.IsEventCustom();
        }
        return true;
    }

    private static boolean checkEventLevel () {
        if (sdkConfig != null) {
            return sdkConfig.IsEventLevel();
        }
        return true;
    }

    /**
     * Ad events are not sent one by one: each call appends an EventAdInfo for the next batch
     * upload with no duplicate check, so two calls with the same type and status yield two
     * entries.
     */
    public static void eventAd (AdType adType, AdStatus adStatus) {
        LogUtils.i(TAG, "eventAd:  #adType=" + adType.key + "  #adStatus=" + adStatus.key);

        if (!checkEventAd()) {
            return;
        }

        // Once the list holds more than 150 entries it is emptied before adding, so unsent ad
        // events are dropped rather than allowed to grow without bound. An upload in flight then
        // removes nothing from the new list.
        if (eventAdInfoList.size() > 150) { // 为了防止堆积，数据过多时直接清空 =》 确保不崩溃
            eventAdInfoList.clear();
            requestAdTaskIndex = 0;
        }

        EventAdInfo info = new EventAdInfo(adType, adStatus);
        eventAdInfoList.add(info);
    }

    /**
     * Same batching as eventAd, with the parameters carried in the entry.
     */
    public static void eventAdWithObj (AdType adType, AdStatus adStatus, AdEventParameter adParameter) {
        LogUtils.i(TAG, "eventAdWithObj:  #adType=" + adType.key + "  #adStatus=" + adStatus.key + " #adEventParameter=" + adParameter.toString());

        if (!checkEventAd()) {
            return;
        }

        if (eventAdInfoList.size() > 150) { // 为了防止堆积，数据过多时直接清空 =》 确保不崩溃
            eventAdInfoList.clear();
            requestAdTaskIndex = 0;
        }

        EventAdInfo info = new EventAdInfo(adType, adStatus, adParameter);
        eventAdInfoList.add(info);
    }

    public static void eventLevel (int levelNum, LevelStatus levelStatus) {
        LogUtils.i(TAG, "eventLevel:  #levelNum=" + levelNum + "  #levelStatus=" + levelStatus);
        // The key has no duration, so the in-flight and queue checks treat every attempt at the
        // same level and status alike.
        String eventKey = EventKey.getEventKey(levelNum, levelStatus);
        // The first-request time is stored before the level switch is checked, so a disabled event
        // still leaves a requestTimes entry.
        addRequestTime(eventKey);

        if (!checkEventLevel()) {
            return;
        }
        // requestIsProcessing marks the key as in flight when it is not marked yet. A repeat
        // within 1000 ms of that mark is dropped unless the key is queued; after 1000 ms the mark
        // is removed and the event passes. Example: marked at 0 ms, a repeat at 400 ms is dropped
        // and one at 1500 ms goes through.
        if ((requestIsProcessing(eventKey) && !inRequestQueue(eventKey))) {
            return;
        }
        // 计算这关的时间
        long duration = 0;
        long nowTime = System.currentTimeMillis();
        if (levelStatus == LevelStatus.START) {
            startLevelTime = nowTime;
        } else {
            // Whole seconds since the last START: START at 10000 ms and SUCCESS at 75500 ms give
            // 65500 / 1000 = 65. With no START yet, startLevelTime is 0 and the result is the
            // whole epoch time in seconds.
            duration = (nowTime - startLevelTime) / 1000;
        }
        // connectSent gates all immediate sending; until it is set, events wait in requestQueue
        // for processQueue.
        if (!YzAnalyticsManager.connectSent.get()) {
            // Queued with the computed duration, which processQueue sends.
            addRequestQueue(levelNum, levelStatus, duration);
        } else {
            new EventRequestTask(levelNum, levelStatus, duration).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static void eventWithName(String eventName) {
        /*
            Logged when any event is recorded
        */
        LogUtils.i(TAG, "eventWithName: #name=" + eventName);

        // An empty or null name is only logged.
        if (!TextUtils.isEmpty(eventName)) {
            String eventKey = EventKey.getEventKey(eventName);
            addRequestTime(eventKey);
            if (!checkEventCustom(eventKey)) {
                return;
            }
            if ((requestIsProcessing(eventKey) && !inRequestQueue(eventKey))) {
                return;
            }
            if (!YzAnalyticsManager.connectSent.get()) {
                addRequestQueue(eventName);
            } else {
                new EventRequestTask(eventName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else {
            LogUtils.d(TAG, "YzStatistics WARNING: Your event was not sent because the eventName was not valid.");
        }
    }

    /**
     * Any int value, 0 included, is accepted, but doInBackground leaves event_value out when it is
     * 0.
     */
    public static void eventWithNameAndValue(String eventName, int eventValue) {
        /*
            Logged when any numerical event is recorded
        */

        LogUtils.i(TAG, "eventWithNameAndIntValue: #name=" + eventName);
        if (!TextUtils.isEmpty(eventName)) {
            String eventKey = EventKey.getEventKey(eventName, eventValue);
            addRequestTime(eventKey);
            if (!checkEventCustom(eventKey)) {
                return;
            }
            if ((requestIsProcessing(eventKey) && !inRequestQueue(eventKey))) {
                return;
            }
            if (!YzAnalyticsManager.connectSent.get()) {
                addRequestQueue(eventName, eventValue);
            } else {
                new EventRequestTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            LogUtils.d(TAG, "YzStatistics WARNING: Your event was not sent because the eventName or eventValue is not valid.");
        }
    }

    public static void eventWithNameAndValue(String eventName, String eventValue) {
        /*
            Logged when any string event is recorded
        */
        LogUtils.i(TAG, "eventWithNameAndStringValue #name=" + eventName);
        // Both name and value must be non-empty here, unlike the int and map forms.
        if (!TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(eventValue)) {
            String eventKey = EventKey.getEventKey(eventName, eventValue);
            addRequestTime(eventKey);
            if (!checkEventCustom(eventKey)) {
                return;
            }
            if ((requestIsProcessing(eventKey) && !inRequestQueue(eventKey))) {
                return;
            }
            if (!YzAnalyticsManager.connectSent.get()) {
                addRequestQueue(eventName, eventValue);
            } else {
                new EventRequestTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            LogUtils.d(TAG, "YzStatistics WARNING: Your event was not sent because the eventName or eventValue was not valid.");
        }
    }

    /**
     * The map is part of the key and is also what goes out as event_value.
     */
    public static void eventWithNameAndValue(String eventName, Map eventValue) {
        /*
            Logged when any event including an obj value is recorded
        */
        LogUtils.i(TAG, "eventWithNameAndObjValue #name=" + eventName);
        if (!TextUtils.isEmpty(eventName)) {
            String eventKey = EventKey.getEventKey(eventName, eventValue);
            addRequestTime(eventKey);
            if (!checkEventCustom(eventKey)) {
                return;
            }
            if ((requestIsProcessing(eventKey) && !inRequestQueue(eventKey))) {
                return;
            }
            if (!YzAnalyticsManager.connectSent.get()) {
                addRequestQueue(eventName, eventValue);
            } else {
                new EventRequestTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else {
            LogUtils.d(TAG, "YzStatistics WARNING: Your event was not sent because the eventName or eventValue is not valid.");
        }
    }

    private static boolean inRequestQueue(String eventKey) {
        if (requestQueue.containsKey(eventKey)){
            return true;
        }
        return false;
    }

    /**
     * Must run before any method that reads or writes dataStore. It replays the persisted cache at
     * once, so those events enter the queues according to connectSent at that moment.
     */
    public static void init(Context _context) {
        LogUtils.d(TAG, "init !!!");

        if (isInit){
            return;
        }
        isInit = true;

        if (_context == null) {
            LogUtils.e(TAG, "Context is null !!!");
            return;
        }
        context = _context;
        dataStore = new SharedPrefsStore(_context);
        RequestDataCache();
    }

    /**
     * Needs setSdkConfig first. Runs one tick on the calling thread now; each tick posts the next
     * onto taskHandler before uploading and reads EventAdTime afresh, so a changed interval
     * applies from the following tick. Each call starts another chain of ticks.
     */
    public static void initEventAdTimeTask () {
        long totalTimeMillis = sdkConfig.EventAdTime();
        LogUtils.d(TAG, "initEventAdTimeTask interval time=" + totalTimeMillis);
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // 每个一段时间进行上报
                taskHandler.postDelayed(this, sdkConfig.EventAdTime());
                // Holding the list lock keeps ad events from being added or trimmed while
                // processTaskList checks its size.
                synchronized (eventAdInfoList) {
                    processTaskList();
                }
            }
        };
        myRunnable.run();
    }

    /**
     * Replays each queued event through its public method, then empties the queue; a replay whose
     * send fails re-queues itself later from onPostExecute.
     */
    @SuppressWarnings("unchecked")
    public static void processQueue() {
        LogUtils.i(TAG, "processQueue");
        synchronized (requestQueue) {
            for (Map.Entry<String, Object> e : requestQueue.entrySet()) {
                EventName value = (EventName)e.getValue();
                String valueType = value.getType();
                if (valueType.equals("0")) {
                    // Clearing the in-flight mark first lets requestIsProcessing find none, mark
                    // the key afresh and let the replay through. The map lock is reentrant, so a
                    // replay that reaches addRequestQueue while connectSent is still false finds
                    // its key present and leaves the map unchanged during iteration.
                    removeProcessingRequest(EventKey.getEventKey(value.getName()));
                    eventWithName(value.getName());
                } else if (valueType.equals("string")) {
                    removeProcessingRequest(EventKey.getEventKey(value.getName(), value.getValue()));
                    eventWithNameAndValue(value.getName(), value.getValue());
                } else if (valueType.equals("int")) {
                    removeProcessingRequest(EventKey.getEventKey(value.getName(), value.getIntValue()));
                    eventWithNameAndValue(value.getName(), value.getIntValue());
                } else if (valueType.equals("json")) {
                    removeProcessingRequest(EventKey.getEventKey(value.getName()));
                    eventWithNameAndValue(value.getName(), value.getObjValue());
                } else if (valueType.equals("eventAd")) {
                    removeProcessingRequest(EventKey.getEventKey(value.getAdType(), value.getAdStatus()));
                    // Ad events leave this queue for eventAdInfoList and the batch upload.
                    eventAd(value.getAdType(), value.getAdStatus());
                } else if (valueType.equals("eventAdWithObjValue")) {
                    removeProcessingRequest(EventKey.getEventKey(value.getAdType(), value.getAdStatus(), value.getAdEventParameter()));
                    eventAdWithObj(value.getAdType(), value.getAdStatus(), value.getAdEventParameter());
                } else if (valueType.equals("eventLevel")) {
                    String levelKey = EventKey.getEventKey(value.getLevelNum(), value.getLevelStatus());
                    removeProcessingRequest(levelKey);
                    // Sent and marked in flight as eventLevel does, but with the duration computed
                    // when it was recorded, not one from the current time.
                    if (checkEventLevel()) {
                        queueProcessingEvent(levelKey);
                        new EventRequestTask(value.getLevelNum(), value.getLevelStatus(), value.getDuration()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

            }
            // Runs after the whole walk; the tasks started above report on the main thread later,
            // so a failed one is re-added to the emptied queue.
            requestQueue.clear();
        }
    }

    /**
     * Called by the timer under the eventAdInfoList lock. Starts an upload only when connect has
     * happened and the list is non-empty; otherwise the flag is cleared again at once.
     */
    private static void processTaskList () {
        if (adUploadInFlight) {
            return;
        }
        adUploadInFlight = true;
        if (YzAnalyticsManager.connectSent.get() && eventAdInfoList.size() > 0) {
            new AdEventUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            adUploadInFlight = false;
        }
    }

    /**
     * Overwrites any earlier mark for the key with the current time, and always returns true.
     */
    public static boolean queueProcessingEvent(String event) {
        long currentTime = new Date().getTime();
        requestProcessingQueue.put(event, currentTime);
        return true;
    }

    public static boolean removeProcessingRequest(String eventKey) {
        if (requestProcessingQueue.containsKey(eventKey)) {
            requestProcessingQueue.remove(eventKey);
            return true;
        }
        return false;
    }

    private static boolean removeRequestQueue(String eventKey) {
        if (requestQueue.containsKey(eventKey)) {
            requestQueue.remove(eventKey);
            return true;
        }
        return false;
    }

    private static void removeRequestTime(String eventKey) {
        if (requestTimes.containsKey(eventKey)) {
            requestTimes.remove(eventKey);
        }
    }

    private static void removeTaskList () {
        synchronized (eventAdInfoList) {
            // Removes as many entries from the head as the last upload serialized, none if the
            // list was emptied since, so ad events appended while the upload ran stay queued for
            // the next tick. If the list is already empty before that count is reached, a custom
            // event is recorded instead of throwing and the loop stops.
            for (int i = 0; i < requestAdTaskIndex; i++) {
                if (eventAdInfoList.size() <= 0) {
                    eventWithName("移除广告上报的数据异常：数组越界！");
                    break;
                }
                eventAdInfoList.remove(0);
            }
            // Clearing the flag here (or in onPostExecute after a failed upload) is what lets
            // processTaskList start the next AdEventUploadTask.
            adUploadInFlight = false;
        }
    }

    /**
     * Answers whether a send for this key is still in flight, with side effects: an absent key is
     * marked now and false is returned, and a mark at least the threshold old is removed and false
     * returned. Example for "connect": marked at 0, asked at 29999 gives true, at 30000 gives
     * false.
     */
    public static boolean requestIsProcessing(String requestType) {
        if (requestProcessingQueue.containsKey(requestType)) {
            long previousTime = requestProcessingQueue.get(requestType).longValue();
            long currentTime = new Date().getTime();
            // 存在一个阈值时间 判断在请求中还是 超时
            long thresholdTime = requestType.equals("connect") ? connectThreshold : requestThreshold;
            long timeSince = currentTime - previousTime;
            if (timeSince >= thresholdTime) {
                removeProcessingRequest(requestType);
                return false;
            }
            return true;
        } else {
            queueProcessingEvent(requestType);
        }
        return false;
    }

    /**
     * Writes one array holding every queued custom or level event followed by every pending ad
     * event, replacing whatever was stored; it empties requestQueue but leaves eventAdInfoList as
     * it is. Locks requestQueue and then eventAdInfoList, in that order.
     */
    @SuppressWarnings("unchecked")
    public static void saveEventDataCache()
    {
        // 这里要对requestQueue 和 eventAdInfoList
        synchronized (requestQueue) {
            JSONArray eventArray = new JSONArray();
            try {
                JSONObject eventJson = null;
                for (Map.Entry<String, Object> e : requestQueue.entrySet()) {
                    eventJson = new JSONObject();
                    EventName value = (EventName) e.getValue();
                    String valueType = value.getType();
                    eventJson.put("type", valueType);
                    if (valueType.equals("0")) {
                        String name = value.getName();
                        eventJson.put("name", name);
                    } else if (valueType.equals("string")) {
                        eventJson.put("name", value.getName());
                        eventJson.put("strValue", value.getValue());
                    } else if (valueType.equals("int")) {
                        eventJson.put("name", value.getName());
                        eventJson.put("intValue", value.getIntValue());
                    } else if (valueType.equals("json")) {
                        eventJson.put("name", value.getName());
                        JSONObject objectJson = new JSONObject(value.getObjValue());
                        eventJson.put("objValue", objectJson);
                    } else if (valueType.equals("eventLevel")) {
                        eventJson.put("levelNum", value.getLevelNum());
                        // Level entries keep no duration, so the replay computes a new one.
                        eventJson.put("levelStatus", value.getLevelStatus());
                    }
                    eventArray.put(eventJson);
                }
                // A JSONException during the queue walk skips this clear and the store write,
                // leaving the queue as it was.
                requestQueue.clear();
                synchronized (eventAdInfoList) {
                    for (EventAdInfo item : eventAdInfoList) {
                        eventJson = item.toJsonData();
                        eventArray.put(eventJson);
                    }
                }
                dataStore.putString("yzReporAppSessionIdKey", eventArray.toString());

                LogUtils.i(TAG, "saveEventDataCache  eventData=" + eventArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setSdkConfig(SDKConfig config) {
        sdkConfig = config;
    }


    /**
     * Sends one custom or level event to the stats server through HttpConnection: the constructor
     * picks the endpoint and type codes, doInBackground builds the parameters, and onPostExecute
     * settles the queues according to the result.
     */
    private static class EventRequestTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * 1 for the duration and crash system events, 2 for other custom events; level tasks keep
         * -1, which leaves event_value_type and event_type out of the request.
         */
        private int eventType = -1;
        /**
         * First-request time taken from requestTimes and sent as "time"; unboxing it relies on the
         * event methods having recorded the key before building the task.
         */
        public long time;
        private String apiPath, eventKey, eventName, strValue;
        private String valueType;
        private int intValue = 0;
        private Map<String, Object> objValue;
        private AdType adType;
        private AdStatus adStatus;
        private AdEventParameter adParameter;
        private int levelNum;
        private LevelStatus levelStatus;
        private long duration;

        private EventRequestTask(String eventName) {
            /*
                Send event containing no value
            */
            eventType = 2;
            valueType = "0";
            eventKey = EventKey.getEventKey(eventName);
            apiPath = "ae/event";

            this.eventName = eventName;

            time = requestTimes.get(eventKey);
        }

        private EventRequestTask(String eventName, String eventValue) {
            /*
                Send event containing string value
            */
            eventType = 2;
            apiPath = "ae/event";
            valueType = "string";
            eventKey = EventKey.getEventKey(eventName, eventValue);

            this.eventName = eventName;
            this.strValue = eventValue;

            time = requestTimes.get(eventKey);
        }

        private EventRequestTask(String eventName, int intValue) {
            /*
                Send event containing int value
                Specific certain values call other api paths
            */
            if (eventName.equals("sys_event_duration")) {
                eventType = 1;
                this.apiPath = "ae/duration";
            } else {
                eventType = 2;
                this.apiPath = "ae/event";
            }
            valueType = "int";
            eventKey = EventKey.getEventKey(eventName, intValue);


            this.eventName = eventName;
            this.intValue = intValue;

            time = requestTimes.get(eventKey);
        }

        private EventRequestTask(String eventName, Map eventValue) {
            /*
                Send event containing JSON value
                Specific certain values call other api paths
            */
            if (eventName.equals("sys_event_crash")) {
                eventType = 1;
                this.apiPath = "ae/elog";
            } else {
                eventType = 2;
                this.apiPath = "ae/event";
            }
            valueType = "json";
            eventKey = EventKey.getEventKey(eventName, eventValue);

            this.eventName = eventName;
            this.objValue = eventValue;


            time = requestTimes.get(eventKey);
        }

        private EventRequestTask(int level, LevelStatus status, long duration) {
            valueType = "eventLevel";
            // The key excludes the duration, so a successful send clears the same key that
            // eventLevel marked.
            eventKey = EventKey.getEventKey(level, status);

            levelNum = level;
            levelStatus = status;
            apiPath = "ae/glevel";
            this.duration = duration;

            time = requestTimes.get(eventKey);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String name = eventName;
                if (name == null) {
                    name = "";
                }
                // getStaticParams supplies the common parameters, and this task adds its own to
                // that map.
                Map<String, Object> p = YzAnalyticsManager.getStaticParams();
                /*
                    Building params to send to HttpConnection
                */
                try {
                    // 系统自动上传的事件不能包含显示广告相关数据
                    if (eventType == 1 && eventName.equals("sys_event_duration")) {
                        // System duration events send only duration and session id, with no
                        // event_key.
                        p.put("duration", intValue);
                        p.put("session_id", YzStatisticsUtils.sessionId);
                    } else if (eventType == 1 && eventName.equals("sys_event_crash")) {
                        // A missing "error" or "error_stack" entry throws, which the catch turns
                        // into false, so the task is re-queued.
                        p.put("error", objValue.get("error").toString());
                        p.put("error_stack", objValue.get("error_stack").toString());
                    } else {
                        if (!YzStatisticsUtils.isNullOrEmpty(name)) {
                            p.put("event_key", name);
                        }
                        // Later puts replace earlier ones: a map value wins over a string, a
                        // string over an int, and an int of 0 sends no event_value.
                        if (strValue == null && intValue != 0) {
                            p.put("event_value", Integer.toString(intValue));
                        }
                        if (strValue != null) {
                            p.put("event_value", strValue);
                        }
                        if (objValue != null) {
                            p.put("event_value", objValue);
                        }
                        // contains matches both "eventAd" and "eventAdWithObjValue".
                        if (valueType.contains("eventAd")) {
                            p.put("ad_type", adType.key);
                            p.put("ad_status", adStatus.key);
                            if (adParameter != null) {
                                p.put("ad_data", adParameter.toMap());
                            }
                        } else if (valueType == "eventLevel") {
                            p.put("level_id", levelNum);
                            p.put("status", levelStatus.key);
                            // Duration is sent only for FAIL and SUCCESS.
                            if (levelStatus == LevelStatus.FAIL || levelStatus == LevelStatus.SUCCESS) {
                                p.put("duration", duration);
                            }
                        }

                        if (eventType > -1) {
                            p.put("event_value_type", YzStatisticsUtils.getCodeByValueType(valueType));
                            p.put("event_type", eventType);
                        }
                    }
                    p.put("time", time);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // The Authorization header carries the app id's bytes, Base64-encoded in the
                // URL-safe alphabet without line breaks.
                String encoded = Base64.encodeToString(YzStatisticsUtils.appId.getBytes(),
                        Base64.URL_SAFE | Base64.NO_WRAP );
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("Authorization", "Basic " + encoded);

                String req_url = "https://events.stats.example/" + apiPath;
                // Two channel values route to the international host; every other channel uses the
                // default one.
                if (YzStatisticsUtils.channel.equals("huaweihy") || YzStatisticsUtils.channel.equals("googleplay")) {
                    req_url = "https://intl.stats.example/" + apiPath;
                } else {
                    req_url = "https://events.stats.example/" + apiPath;
                }
                return new HttpConnection().connect(req_url, p, headers);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the main thread. Success clears the queue entry, the in-flight mark and the
         * first-request time; failure re-queues the task through the addRequestQueue dispatcher
         * and keeps the first-request time for the retry.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            /* Remove this event from request queue if sent successfully
             */
            if (result) {
                removeRequestQueue(eventKey);
                removeProcessingRequest(eventKey);
                removeRequestTime(eventKey);
            } else {
                addRequestQueue(this);
            }
        }
    }


    /**
     * Uploads the whole pending ad list in one request and removes what was sent only when the
     * request succeeds.
     */
    private static class AdEventUploadTask extends AsyncTask<Void, Void, Boolean> {
        private Map<String, Object> params;

        @Override
        protected Boolean doInBackground(Void... arg0) {

            LogUtils.d(TAG, "Event Ad Connect");

            boolean success = false;
            try {
                String encoded = Base64.encodeToString(YzStatisticsUtils.appId.getBytes(),
                        Base64.URL_SAFE | Base64.NO_WRAP);



                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Basic " + encoded);

                /// 构造数据
                params = YzAnalyticsManager.getStaticParams();

                JSONArray dataArray = new JSONArray();
                // Iterates eventAdInfoList on a background thread under the list's lock, so an ad
                // event recorded meanwhile waits until the count below is set and is not in it.
                synchronized (eventAdInfoList) {
                    for (EventAdInfo item : eventAdInfoList) {
                        JSONObject jsonObj = item.toJsonData();
                        dataArray.put(jsonObj);
                    }
                    params.put("ad_data", dataArray);
                    // Records how many head entries this upload covers, for removeTaskList.
                    requestAdTaskIndex = dataArray.length();
                }

                String req_url = "https://events.stats.example/ae/ad";
                if (YzStatisticsUtils.channel.equals("huaweihy") || YzStatisticsUtils.channel.equals("googleplay")) {
                    req_url = "https://intl.stats.example/ae/ad";
                } else {
                    req_url = "https://events.stats.example/ae/ad";
                }
                // success stays false when any step above throws.
                success = new HttpConnection().connect(req_url, params, headers);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                //request success, remove this list from request queue
                removeTaskList();
            } else {
                // On failure nothing is removed, so the next tick sends these entries again
                // together with any newer ones.
                adUploadInFlight = false;
            }
            LogUtils.d(TAG, "Event Ad onPostExecute " + (result ? "success" : "fail"));
        }

    }
}
