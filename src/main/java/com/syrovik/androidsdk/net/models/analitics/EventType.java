/*
 * Enumerates the analytics event kinds: application start, embedding load, recording, cover
 * choice, upload and processing, playback states, and upstream and downstream bandwidth samples.
 * Each constant carries a lower-case snake_case string exposed through getValue.
 */
package com.syrovik.androidsdk.net.models.analitics;

import androidx.annotation.NonNull;

public enum EventType {
    INIT_APPLICATION("init_application"),
    EMBEDDING_LOADED("embedding_loaded"),
    RECORD_START("record_start"),
    RECORD_END("record_end"),
    RERECORD_CONFIRM("rerecord_confirm"),
    UPLOAD_START("upload_start"),
    COVER_SELECT("cover_select"),
    COVER_SKIP("cover_skip"),
    UPLOADING_START("uploading_start"),
    UPLOADING_END("uploading_end"),
    PROCESSING_START("processing_start"),
    PROCESSING_END("processing_end"),
    PLAY_START("play_start"),
    PLAY_END("play_end"),
    PLAY_PAUSE("play_pause"),
    PLAY_PLAYING("play_playing"),
    PLAY_SEEK("play_seek"),
    UPSTREAM_BANDWIDTH("upstream_bandwidth"),
    DOWNSTREAM_BANDWIDTH("downstream_bandwidth");

    private String value;

    EventType(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }
}
