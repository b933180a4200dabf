/*
 * Holds the event section of an analytics event: what happened, when, at which media position, in
 * which embed kind, and data-size and bandwidth figures. The timestamp is stamped at construction.
 * Every other field stays at its zero or null default until a setter runs, and the primitives are
 * serialized even then.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class EventModel extends BaseApiModel {
    /**
     * Epoch seconds at construction, by integer division: 1,234,567 ms becomes 1,234 s, and the
     * 567 ms are dropped. The int cast holds the value only while it stays below 2,147,483,647.
     */
    @SerializedName("time")
    private int timeSeconds = (int) (System.currentTimeMillis() / 1000);
    @SerializedName("type")
    private EventType type;
    @SerializedName("media_time")
    private int mediaTime;
    @SerializedName("embed_type")
    private EventEmbedType embedType;
    @SerializedName("data_size")
    private int dataSize;
    @SerializedName("bandwidth")
    private float bandwidth;

    public float getBandwidth() {
        return bandwidth;
    }

    public int getDataSize() {
        return dataSize;
    }

    public EventEmbedType getEmbedType() {
        return embedType;
    }

    public int getMediaTime() {
        return mediaTime;
    }

    public int getTimeSeconds() {
        return timeSeconds;
    }

    public EventType getType() {
        return type;
    }

    public void setBandwidth(float bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public void setEmbedType(EventEmbedType embedType) {
        this.embedType = embedType;
    }

    public void setMediaTime(int mediaTime) {
        this.mediaTime = mediaTime;
    }

    /**
     * Overrides the construction-time stamp; the value is in whole seconds, matching the
     * initializer.
     */
    public void setTimeSeconds(int timeSeconds) {
        this.timeSeconds = timeSeconds;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "EventModel{" +
                "timeSeconds=" + timeSeconds +
                ", type=" + type +
                ", mediaTime=" + mediaTime +
                ", embedType=" + embedType +
                ", dataSize=" + dataSize +
                ", bandwidth=" + bandwidth +
                '}';
    }

}
