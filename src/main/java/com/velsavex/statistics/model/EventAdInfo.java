package com.velsavex.statistics.model;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded ad event, kept in memory until the ad upload timer sends it.
 */
public class EventAdInfo {
    private final AdType adType;
    private final AdStatus adStatus;
    /**
     * This is null when the two-argument constructor is used.
     */
    private final AdEventParameter adParameter;

    public EventAdInfo(AdType adType, AdStatus adStatus) {
        this(adType, adStatus, null);
    }

    public EventAdInfo(AdType adType, AdStatus adStatus, AdEventParameter adParameter) {
        this.adType = adType;
        this.adStatus = adStatus;
        this.adParameter = adParameter;
    }

    /**
     * The event as it is uploaded and stored: the enums themselves (their names in the JSON
     * text), ad_id (empty without a parameter) and ad_info with code, msg and tag when a parameter
     * was given.
     */
    public JSONObject toJsonData() throws JSONException {
        JSONObject json = new JSONObject();
        // The enum itself is put, so the JSON holds its name, such as "BANNER", not its key.
        json.put("ad_type", adType);
        json.put("ad_status", adStatus);
        // Without a parameter, ad_id is "" and there is no ad_info.
        json.put("ad_id", adParameter == null ? "" : adParameter.getAdId());
        if (adParameter != null) {
            JSONObject info = new JSONObject();
            info.put("code", adParameter.getCode());
            // putOpt skips null, so an unset msg or tag is absent; for example {"code":2,"msg":"no
            // fill"}.
            info.putOpt("msg", adParameter.getMsg());
            info.putOpt("tag", adParameter.getTag());
            json.put("ad_info", info);
        }
        return json;
    }
}
