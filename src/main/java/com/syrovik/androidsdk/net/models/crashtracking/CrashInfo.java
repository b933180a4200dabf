/*
 * Describes a crash as message, line, column, timestamp and source, serialized under the short
 * keys message, lineno, colno, time and source. Instances are made through the nested Builder,
 * which fills one CrashInfo in place and hands that same object back from build.
 */
package com.syrovik.androidsdk.net.models.crashtracking;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class CrashInfo extends BaseApiModel {
    @SerializedName("message")
    private String message;
    @SerializedName("lineno")
    private int lineNumber;
    @SerializedName("colno")
    private int columnNumber;
    @SerializedName("time")
    private long timestamp;
    @SerializedName("source")
    private String source;

    public static class Builder {
        private CrashInfo crashInfo;

        public Builder() {
            crashInfo = new CrashInfo();
            // Defaults the timestamp to whole seconds since the epoch: 12_345 milliseconds divides
            // to 12. A value passed to timeStamp replaces it as given, with no conversion.
            crashInfo.timestamp = System.currentTimeMillis() / 1_000;
        }

        public Builder line(int line) {
            crashInfo.lineNumber = line;
            return this;
        }

        public Builder column(int column) {
            crashInfo.columnNumber = column;
            return this;
        }

        public Builder message(@Nullable String message) {
            crashInfo.message = message;
            return this;
        }

        public Builder source(@Nullable String source) {
            crashInfo.source = source;
            return this;
        }

        public Builder timeStamp(long value) {
            crashInfo.timestamp = value;
            return this;
        }

        /**
         * Returns the instance held by the builder, not a copy, so calling a builder method
         * afterwards changes a CrashInfo that was already built.
         */
        public CrashInfo build() {
            return crashInfo;
        }
    }

    @Override
    public String toString() {
        return "Message: " + message +
                "\nLine:" + lineNumber +
                "\nColumn:" + columnNumber +
                "\nTimestamp:" + timestamp +
                "\nSource:" + source;
    }
}
