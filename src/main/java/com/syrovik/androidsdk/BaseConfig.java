package com.syrovik.androidsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * Settings shared by the recorder and player configs: the cache and the extra arguments sent with
 * each upload.
 */
public abstract class BaseConfig {
    /**
     * Null until setExtraArgs is called, so readers must handle null.
     */
    protected HashMap<String, String> extraArgs;
    protected CacheConfig cacheConfig;

    public BaseConfig(@NonNull Context context) {
        // Every config starts with the default cache in the app's cache directory.
        cacheConfig = new CacheConfig(context);
    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    @Nullable
    public HashMap<String, String> getExtraArgs() {
        return extraArgs;
    }

    public void setExtraArgs(@Nullable HashMap<String, String> extraArgs) {
        this.extraArgs = extraArgs;
    }
}
