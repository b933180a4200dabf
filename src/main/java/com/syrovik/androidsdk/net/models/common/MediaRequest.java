/*
 * Pairs a content item with a numeric progress value, both set at construction and replaceable
 * through setters. The class does not extend BaseApiModel and has no serialized-name annotations.
 */
package com.syrovik.androidsdk.net.models.common;

import com.syrovik.androidsdk.net.models.ContentModel;

public class MediaRequest {
    private ContentModel media;
    private long progress;

    public MediaRequest(ContentModel media, long progress) {
        this.media = media;
        this.progress = progress;
    }

    public ContentModel getMedia() {
        return media;
    }

    public long getProgress() {
        return progress;
    }

    public void setMedia(ContentModel media) {
        this.media = media;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
