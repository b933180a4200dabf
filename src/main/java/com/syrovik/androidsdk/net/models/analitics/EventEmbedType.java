/*
 * Lists the three embed kinds an analytics event can report. Each carries a lower-case string that
 * callers read through getValue.
 */
package com.syrovik.androidsdk.net.models.analitics;

import androidx.annotation.NonNull;

public enum EventEmbedType {
    RECORDER("recorder"),
    PLAYER("player"),
    RERECORDER("rerecorder");

    private String value;

    EventEmbedType(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }
}
