/*
 * Wraps analytics events in one JSON object under the key events, so a batch serializes as a
 * single object.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsEventsListModel extends BaseApiModel {
    @SerializedName("events")
    private List<AnalyticsEventModel> events = new ArrayList<>();

    public List<AnalyticsEventModel> getEventsList() {
        return events;
    }

    /**
     * Stores the given reference without copying it, so later changes to that list show up here.
     */
    public void setEvents(List<AnalyticsEventModel> analyticsEventModels) {
        this.events = analyticsEventModels;
    }
}
