/*
 * Holds one queued event as a type tag plus only the value fields that tag uses. Every other field
 * keeps its Java default, null or 0. Each constructor fixes the type, so a reader has to check
 * getType before it can trust a getter: a level event returns null from getName and 0 from
 * getIntValue. No setters exist, so an instance does not change after construction.
 */
package com.velsavex.statistics.model;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;

import java.util.Map;

/**
 * One event waiting in the request queue, with its values and the type of value that tells how it
 * is replayed and stored: "0" (no value), "string", "int", "json", "eventLevel", "eventAd" or
 * "eventAdWithObjValue".
 */
public class EventName {
    /**
     * The only final field; the others are written only by the constructors.
     */
    private final String type;
    private String name;
    private String value;
    private int intValue;
    private Map<String, Object> objValue;
    private int levelNum;
    private LevelStatus levelStatus;
    private AdType adType;
    private AdStatus adStatus;
    private AdEventParameter adEventParameter;
    private long duration;

    public EventName(String name) {
        this.type = "0";
        this.name = name;
    }

    public EventName(String name, String value) {
        this.type = "string";
        this.name = name;
        this.value = value;
    }

    public EventName(String name, int intValue) {
        this.type = "int";
        this.name = name;
        this.intValue = intValue;
    }

    /**
     * The raw Map goes into a Map<String, Object> field, an unchecked conversion. The map is kept
     * by reference, so later changes by the caller show up in the queued event.
     */
    @SuppressWarnings("unchecked")
    public EventName(String name, Map objValue) {
        this.type = "json";
        this.name = name;
        this.objValue = objValue;
    }

    /**
     * Level events carry no name, so getName returns null for them.
     */
    public EventName(int levelNum, LevelStatus levelStatus) {
        this.type = "eventLevel";
        this.levelNum = levelNum;
        this.levelStatus = levelStatus;
    }

    /**
     * Keeps the duration that eventLevel computed, which a queued level event is sent with.
     */
    public EventName(int levelNum, LevelStatus levelStatus, long duration) {
        // Delegating keeps the type "eventLevel". A level event built with the two-argument
        // constructor keeps duration 0.
        this(levelNum, levelStatus);
        this.duration = duration;
    }

    public EventName(AdType adType, AdStatus adStatus) {
        this.type = "eventAd";
        this.adType = adType;
        this.adStatus = adStatus;
    }

    /**
     * The type differs from the two-argument ad constructor, so the type tells whether a parameter
     * was given, not a null check.
     */
    public EventName(AdType adType, AdStatus adStatus, AdEventParameter adEventParameter) {
        this.type = "eventAdWithObjValue";
        this.adType = adType;
        this.adStatus = adStatus;
        this.adEventParameter = adEventParameter;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getIntValue() {
        return intValue;
    }

    public Map<String, Object> getObjValue() {
        return objValue;
    }

    public int getLevelNum() {
        return levelNum;
    }

    public LevelStatus getLevelStatus() {
        return levelStatus;
    }

    public AdType getAdType() {
        return adType;
    }

    public AdStatus getAdStatus() {
        return adStatus;
    }

    public AdEventParameter getAdEventParameter() {
        return adEventParameter;
    }

    public long getDuration() {
        return duration;
    }
}
