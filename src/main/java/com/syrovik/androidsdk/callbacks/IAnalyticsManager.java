package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventModel;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;
import com.syrovik.androidsdk.net.services.analitics.IAnalyticsService;

/**
 * Interface for manager for sending analitics events.
 */
public interface IAnalyticsManager extends IAnalyticsService {
    /**
     * Add to queue user selecting covers event
     * @param quantityFiles number of selected covers
     */
    void addCoverSelectEvent(int quantityFiles);

    /**
     * Add to queue user skip covers event
     */
    void addCoverSkipEvent();

    /**
     * Add to queue event with info about loaded embedded player.
     */
    void addEmbeddingPlayerLoadedEvent();

    /**
     * Add to queue event with info about loaded embedded recorder.
     */
    void addEmbeddingRecorderLoadedEvent();

    /**
     *Add eventModel to queue
     */
    void addEvent(@NonNull AnalyticsEventModel event);

    /**
     * Add to queue initialization event.
     */
    void addInitAnalyticsEventToQueue();

    /**
     * Add to queue player end event.
     */
    void addPlayerEndEvent();

    /**
     * Add to queue player pause event.
     */
    void addPlayerPauseEvent();

    /**
     * Add to queue player playing event.
     */
    void addPlayerPlayingEvent();

    /**
     * Add to queue player seeking event.
     */
    void addPlayerSeekEvent();

    /**
     * Add to queue player start event.
     */
    void addPlayerStartEvent();

    /**
     * Add to queue record end event.
     */
    void addRecordEndEvent();

    /**
     * Add to queue record start event.
     */
    void addRecordStartEvent();

    /**
     * Add to queue uploading end event.
     */
    void addUploadingEndEvent();

    /**
     * Add to queue uploading start event.
     */
    void addUploadingStartEvent();

    /**
     * Start sending events to analytics service
     */
    void startSending();

    /**
     * Stop sending events to analytics service
     */
    void stopSending();

    /**
     * Returns the live queue rather than a copy. The sending service removes sent events from this
     * same list.
     */
    @NonNull
    AnalyticsEventsListModel getEvents();
}
