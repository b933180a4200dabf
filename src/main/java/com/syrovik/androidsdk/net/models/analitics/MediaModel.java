/*
 * Describes the media section of an analytics event: duration, width, height, a tag list and a
 * fixed creation-type string. The numeric fields stay 0 until set, so an unset size serializes as
 * zeros rather than being left out.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.ArrayList;
import java.util.List;

public class MediaModel extends BaseApiModel {

    @SerializedName("duration")
    private int duration;
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;

    /**
     * Starts empty so getTags can be appended to directly; setTags swaps the reference, and
     * passing null there replaces the empty list.
     */
    @SerializedName("tags")
    private List<String> tags = new ArrayList<>();

    /**
     * Final with no setter, so every instance reports the same creation type.
     */
    @SerializedName("creation_type")
    private final String creationType = "mobile";


    public int getDuration() {
        return duration;
    }

    public int getHeight() {
        return height;
    }

    public List<String> getTags() {
        return tags;
    }

    public int getWidth() {
        return width;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return "MediaModel{" +
                "duration=" + duration +
                ", width=" + width +
                ", height=" + height +
                ", creationType='" + creationType + '\'' +
                ", tags=" + tags +
                '}';
    }

    public String getCreationType() {
        return creationType;
    }
}
