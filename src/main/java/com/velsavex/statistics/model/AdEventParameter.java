package com.velsavex.statistics.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What an app tells of one ad beside its type and status: the ad unit id, a result code, and an
 * optional message and tag.
 */
public class AdEventParameter {
    private String adId;
    /**
     * code is 0 unless set, and toMap sends it either way.
     */
    private int code;
    private String msg;
    private String tag;

    public AdEventParameter(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The fields as they are sent: ad_id and code always, msg and tag only when set.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ad_id", adId);
        map.put("code", code);
        if (msg != null) {
            map.put("msg", msg);
        }
        if (tag != null) {
            map.put("tag", tag);
        }
        return map;
    }

    @Override
    public String toString() {
        // EventKey puts this text in the ad key, so parameters with equal fields give equal keys.
        return new JSONObject(toMap()).toString();
    }
}
