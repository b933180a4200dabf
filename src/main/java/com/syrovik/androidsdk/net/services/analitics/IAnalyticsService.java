/*
 * Callback contract for sending analytics events; the Rx adapter wraps it.
 */
package com.syrovik.androidsdk.net.services.analitics;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Posts analytics events to the server.
 */
public interface IAnalyticsService {

    /**
     * Returns the request's Call; success or failure is reported to the callback.
     */
    Call postEvents(@NonNull AnalyticsEventsListModel events, @NonNull Callback callback);
}
