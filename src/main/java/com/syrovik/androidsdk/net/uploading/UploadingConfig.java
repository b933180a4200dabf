package com.syrovik.androidsdk.net.uploading;

/**
 * Settings of the upload queue.
 */
public class UploadingConfig {
    private boolean useWifiOnly;
    private long syncInterval = -1L;

    public boolean getShouldUseWifiOnly() {
        return useWifiOnly;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public static class Builder {
        private final UploadingConfig config = new UploadingConfig();

        public Builder useWifiOnly(boolean useWifiOnly) {
            config.useWifiOnly = useWifiOnly;
            return this;
        }

        public Builder syncInterval(long syncInterval) {
            config.syncInterval = syncInterval;
            return this;
        }

        public UploadingConfig build() {
            return config;
        }
    }
}
