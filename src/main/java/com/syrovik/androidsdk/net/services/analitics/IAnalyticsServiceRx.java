package com.syrovik.androidsdk.net.services.analitics;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;

import io.reactivex.Completable;

/**
 * Rx view of {@link IAnalyticsService}: completes when the server accepted the events.
 */
public interface IAnalyticsServiceRx {

    /**
     * Emits no value, only completion once the server accepted the events, or an error.
     */
    Completable postEvents(@NonNull AnalyticsEventsListModel events);
}
