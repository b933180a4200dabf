/*
 * Holds the scanner screen's options: the callback to notify and whether to close after a
 * successful scan. The constructor is private, so instances come only from Builder or getDefault.
 */
package com.syrovik.androidsdk.qr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class QrScannerConfig {

    private IQrScanner.Callback callback;
    /**
     * Defaults to true, so getDefault gives a config that closes after a scan and has no callback.
     */
    private boolean shouldCloseAfterScan = true;

    public static QrScannerConfig getDefault() {
        return new Builder().build();
    }

    @Nullable
    public IQrScanner.Callback getCallback() {
        return callback;
    }

    public boolean getShouldCloseAfterSuccessfulScan() {
        return shouldCloseAfterScan;
    }

    public void setCallback(IQrScanner.Callback callback) {
        this.callback = callback;
    }

    public void setShouldCloseAfterSuccessfulScan(boolean shouldCloseAfterSuccessfulScan) {
        this.shouldCloseAfterScan = shouldCloseAfterSuccessfulScan;
    }

    private QrScannerConfig() {}

    public static class Builder {

       QrScannerConfig config;

        public Builder() {
            this.config = new QrScannerConfig();
        }

        /**
         * Wraps the given instance rather than a copy, so the Builder's methods change that config
         * directly and build returns the same object.
         */
        public Builder(@NonNull QrScannerConfig config) {
            this.config = config;
        }

        @NonNull
        public QrScannerConfig build() {
            return config;
        }

        public Builder callback(@Nullable IQrScanner.Callback callback) {
            config.callback = callback;
            return this;
        }

        public Builder shouldCloseAfterSuccessfulScan(boolean shouldCloseAfterSuccessfulScan) {
            config.shouldCloseAfterScan = shouldCloseAfterSuccessfulScan;
            return this;
        }

    }

}
