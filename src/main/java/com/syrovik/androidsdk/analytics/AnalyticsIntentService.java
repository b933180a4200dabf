/*
 * Sends the shared analytics queue to the server on an IntentService worker thread. onHandleIntent
 * gets the manager from the Syrovik instance and stamps the current app token on every queued
 * event. sendEvents then posts a copy of the queue and blocks on a latch until the OkHttp callback
 * answers. Only a successful response removes the sent events from the shared queue, so a failed
 * batch stays queued for the next start of the service.
 */
package com.syrovik.androidsdk.analytics;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IAnalyticsManager;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventModel;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * Service for sending analitics events.
 */
public class AnalyticsIntentService extends IntentService {
    private static final String TAG = AnalyticsIntentService.class.getSimpleName();
    private IAnalyticsManager analyticsManager;
    private CountDownLatch sendLatch;

    public AnalyticsIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    //Sends queued events to analitics service and waits for the result. Sent events are removed from the queue
    private void sendEvents() {
        if(analyticsManager.getEvents().getEventsList().isEmpty())
            return;

        // A fresh latch is made for each send. The callback counts it down exactly once on either
        // path, which releases the await below.
        sendLatch = new CountDownLatch(1);
        final AnalyticsEventsListModel eventsModel = new AnalyticsEventsListModel();
        // Copying the list keeps the posted batch fixed while new events are appended to the live
        // queue. Those later events are not in the copy, so they survive the removeAll.
        eventsModel.setEvents(new ArrayList<>(analyticsManager.getEvents().getEventsList()));

        analyticsManager.postEvents(eventsModel, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                sendLatch.countDown();
                ZLog.e(e.toString());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if(!response.isSuccessful()) {
                    Util.closeQuietly(response);
                    // Non-2xx responses take the failure path, so their events stay queued and the
                    // latch is still released only once.
                    onFailure(call, new ResponseException(response.code(), response.message()));
                    return;
                }

                analyticsManager.getEvents().getEventsList().removeAll(eventsModel.getEventsList());
                sendLatch.countDown();
                Util.closeQuietly(response);
            }
        });

        try {
            // Blocking here keeps onHandleIntent from returning before the request ends. If the
            // wait is interrupted, the error is logged and the queue is left as it is.
            sendLatch.await();
        }catch(InterruptedException e) {
            ZLog.e(e.toString());
        }
    }

    //main method for adding app token to analytic event
    private void applyAppTokenToEvents(@NonNull AnalyticsEventsListModel eventsList, @NonNull String appToken) {
        for(AnalyticsEventModel event : eventsList.getEventsList())
            event.getTokensModel().setApplicationToken(appToken);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        analyticsManager = Syrovik.getInstance(getApplicationContext()).analyticsManager();
        // need to apply an app token to each event in queue
        applyAppTokenToEvents(analyticsManager.getEvents(), Syrovik.getInstance(getApplicationContext()).getAppToken());
        sendEvents();
    }
}
