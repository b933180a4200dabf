/*
 * Holds the upload queue's settings. Only the nested Builder writes the private fields, through
 * chained setters, and the getters read them back.
 */
package com.syrovik.androidsdk.net.uploading;

import androidx.annotation.Nullable;

import com.syrovik.androidsdk.callbacks.IUploadingCallback;

/**
 * Settings of the upload queue.
 */
public class UploadingConfig {
    private boolean useWifiOnly;
    /**
     * Stays -1 unless the builder sets it; the booleans otherwise stay false and the callback
     * stays null.
     */
    private long syncInterval = -1L;
    private boolean startAsForeground;
    private IUploadingCallback callback;

    public boolean getShouldUseWifiOnly() {
        return useWifiOnly;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public boolean getShouldStartAsForeground() {
        return startAsForeground;
    }

    /**
     * @return the callback told of every recording's events, or null
     */
    @Nullable
    public IUploadingCallback getCallback() {
        return callback;
    }

    public static class Builder {
        /**
         * One instance per Builder: build returns this same object every time, so a setter called
         * after build also changes any config already handed out.
         */
        private final UploadingConfig config = new UploadingConfig();

        public Builder useWifiOnly(boolean useWifiOnly) {
            config.useWifiOnly = useWifiOnly;
            return this;
        }

        public Builder syncInterval(long syncInterval) {
            config.syncInterval = syncInterval;
            return this;
        }

        public Builder startAsForeground(boolean startAsForeground) {
            config.startAsForeground = startAsForeground;
            return this;
        }

        public Builder callback(@Nullable IUploadingCallback callback) {
            config.callback = callback;
            return this;
        }

        public UploadingConfig build() {
            return config;
        }
    }
}
