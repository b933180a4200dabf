package com.syrovik.androidsdk.fileselector;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.BaseConfig;
import com.syrovik.androidsdk.callbacks.IFileSelectorCallback;
import com.syrovik.androidsdk.utils.FileUtils;

import java.util.HashMap;

/**
 * File selector options: which media types are listed (bits 1 video, 2 audio, 4 image), whether
 * several files may be picked, the longest duration accepted (ms, 0 or less: no limit), the
 * callback and the extra arguments sent with each upload. By default every media type is listed,
 * one file is picked and there is no limit.
 */
public class FileSelectorConfig extends BaseConfig {

    /**
     * A bit mask: 1 | 2 | 4 = 7 lists every type, 1 alone lists only videos.
     */
    private int mediaType = FileUtils.TYPE_VIDEO | FileUtils.TYPE_AUDIO | FileUtils.TYPE_IMAGE;
    private boolean allowMultipleSelection;
    /**
     * Defaults to 0, which means no limit.
     */
    private long maxDuration;
    private IFileSelectorCallback callback;

    /**
     * Private, so configs come only from the Builder or getDefault.
     */
    private FileSelectorConfig(@NonNull Context context) {
        super(context);
    }

    @NonNull
    public static FileSelectorConfig getDefault(@NonNull Context context) {
        return new Builder(context).build();
    }

    public int getMediaType() {
        return mediaType;
    }

    public boolean getShouldAllowMultipleSelection() {
        return allowMultipleSelection;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    @Nullable
    public IFileSelectorCallback getCallback() {
        return callback;
    }

    /**
     * build() returns the wrapped config; a Builder made from a config edits it in place.
     */
    public static class Builder {

        /**
         * Shared, not copied: every setter writes straight into this config, and build() returns
         * the same object each time.
         */
        final FileSelectorConfig config;

        public Builder(@NonNull Context context) {
            config = new FileSelectorConfig(context);
        }

        /**
         * Edits the given config in place, so changes show for anyone already holding it.
         */
        public Builder(@NonNull FileSelectorConfig config) {
            this.config = config;
        }

        @NonNull
        public FileSelectorConfig build() {
            return config;
        }

        public Builder mediaType(int mediaType) {
            config.mediaType = mediaType;
            return this;
        }

        public Builder allowMultipleSelection(boolean allow) {
            config.allowMultipleSelection = allow;
            return this;
        }

        public Builder maxDuration(long maxDurationMillis) {
            config.maxDuration = maxDurationMillis;
            return this;
        }

        public Builder callback(@Nullable IFileSelectorCallback callback) {
            config.callback = callback;
            return this;
        }

        /**
         * Stores the map itself, not a copy, so later changes to it are seen.
         */
        public Builder extraArgs(@Nullable HashMap<String, String> extraArgs) {
            config.extraArgs = extraArgs;
            return this;
        }
    }
}
