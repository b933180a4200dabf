/*
 * Holds the in-memory analytics queue and the timer that drains it. Each add method builds an
 * event model with a type and, for most events, a player or recorder embed type. addEvent then
 * stamps the app token on it and appends it to the queue. The constructor starts a repeating
 * main-thread task that starts AnalyticsIntentService every 5 seconds while the app is in the
 * foreground. That service reads the queue through getEvents, posts it through postEvents and
 * removes what was sent. With an empty app token nothing is scheduled.
 */
package com.syrovik.androidsdk.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.AppForeground;
import com.syrovik.androidsdk.callbacks.IAnalyticsManager;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventModel;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;
import com.syrovik.androidsdk.net.models.analitics.EventEmbedType;
import com.syrovik.androidsdk.net.models.analitics.EventType;
import com.syrovik.androidsdk.net.services.analitics.IAnalyticsService;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Main class for manipulate {@link AnalyticsIntentService}. Can be used for add events to queue and start sending them to server.
 *
 * Use {@link IAnalyticsManager} to interact with this
 */
public class AnalyticsManager implements IAnalyticsManager {
    /**
     * The handler is static, so every manager instance shares one main-looper handler. stopSending
     * clears everything posted to it, including another instance's loop.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Context appContext;
    private final AnalyticsEventsListModel eventsList;
    private final IAnalyticsService eventsService;
    private final String appToken;
    private final AppForeground appForeground;


    public AnalyticsManager(@NonNull Context appContext, @NonNull IAnalyticsService eventsService, @NonNull String appToken,
                            @NonNull AppForeground appForeground) {
        // Storing the application context lets the timer start the service without holding on to
        // the component that was passed in.
        this.appContext = appContext.getApplicationContext();
        this.eventsList = new AnalyticsEventsListModel();
        this.eventsService = eventsService;
        this.appToken = appToken;
        this.appForeground = appForeground;

        // Scheduling begins as soon as the manager exists, and events added later are picked up on
        // the next tick.
        startSending();
    }

    @Override
    public void addCoverSelectEvent(int quantityFiles) {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.COVER_SELECT);
        model.getEventModel().setEmbedType(EventEmbedType.RECORDER);
        // The file count goes into the data size field. For example, 3 selected covers send a data
        // size of 3.
        model.getEventModel().setDataSize(quantityFiles);

        addEvent(model);
    }

    @Override
    public void addCoverSkipEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.COVER_SKIP);
        model.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(model);
    }

    @Override
    public void addEmbeddingPlayerLoadedEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.EMBEDDING_LOADED);
        model.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(model);
    }

    @Override
    public void addEmbeddingRecorderLoadedEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.EMBEDDING_LOADED);
        model.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(model);
    }

    @Override
    public void addEvent(@NonNull AnalyticsEventModel event) {
        // setting application-wise token for each analytics event
        event.getTokensModel().setApplicationToken(appToken);
        // Appends to the live list, which the service later copies and then trims after a
        // successful post.
        eventsList.getEventsList().add(event);
    }

    @Override
    public void addInitAnalyticsEventToQueue() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        // The init event gets no embed type, unlike the player and recorder events.
        model.getEventModel().setType(EventType.INIT_APPLICATION);

        addEvent(model);
    }

    @Override
    public void addPlayerEndEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.PLAY_END);
        model.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(model);
    }

    @Override
    public void addPlayerPauseEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.PLAY_PAUSE);
        model.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(model);
    }

    @Override
    public void addPlayerPlayingEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.PLAY_PLAYING);
        model.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(model);
    }

    @Override
    public void addPlayerSeekEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.PLAY_SEEK);
        model.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(model);
    }

    @Override
    public void addPlayerStartEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.PLAY_START);
        model.getEventModel().setEmbedType(EventEmbedType.PLAYER);

        addEvent(model);
    }

    @Override
    public void addRecordEndEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.RECORD_END);
        model.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(model);
    }

    @Override
    public void addRecordStartEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.RECORD_START);
        model.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(model);
    }

    @Override
    public void addUploadingEndEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.UPLOADING_END);
        model.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(model);
    }

    @Override
    public void addUploadingStartEvent() {
        AnalyticsEventModel model = new AnalyticsEventModel();
        model.getEventModel().setType(EventType.UPLOADING_START);
        model.getEventModel().setEmbedType(EventEmbedType.RECORDER);

        addEvent(model);
    }

    @NonNull
    @Override
    public AnalyticsEventsListModel getEvents() {
        // Returns the live queue, not a copy, and the service both reads it and removes sent
        // events from it.
        return eventsList;
    }

    @Override
    public Call postEvents(@NonNull AnalyticsEventsListModel events, @NonNull Callback callback) {
        // The returned Call comes straight from the service, and the outcome arrives through
        // callback.
        return eventsService.postEvents(events, callback);
    }

    @Override
    public void startSending() {
        // TextUtils.isEmpty is true for null or zero-length strings. Without a token no loop is
        // scheduled, and because this returns before stopSending, any loop already posted keeps
        // running.
        if(TextUtils.isEmpty(appToken))
            return;

        // Clearing first means that repeated calls never stack several loops on the handler.
        stopSending();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Worked timing: if started at t=0, the service starts at 5 s, 10 s and 15 s while
                // the app stays in front. If the app goes to the background at 12 s, the 15 s
                // check fails and the task is not reposted. Sending then stays stopped until
                // startSending runs again.
                if(appForeground.isForeground()) {
                    appContext.startService(new Intent(appContext, AnalyticsIntentService.class));
                    handler.postDelayed(this, 5000L);
                }
            }
        }, 5000L);
    }

    @Override
    public void stopSending() {
        // Passing null removes every pending runnable and message on the shared handler, not only
        // this manager's.
        handler.removeCallbacksAndMessages(null);
    }
}
