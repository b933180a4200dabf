package com.syrovik.androidsdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Where the SDK keeps its recordings and cover shots, and how large that folder may grow before
 * its oldest files are removed.
 */
public class CacheConfig {
    /**
     * 500 MiB is 500 × 1024 × 1024 = 524,288,000 bytes. The L makes the product a long.
     */
    public static final long DEFAULT_MAX_SIZE = 500L * 1024 * 1024;

    private final File cacheRoot;
    private final long maxSize;

    /**
     * maxSize is in bytes.
     */
    public CacheConfig(@NonNull File cacheRoot, long maxSize) {
        this.cacheRoot = cacheRoot;
        this.maxSize = maxSize;
    }

    /**
     * The "syrovik" folder in the app's cache directory, up to {@link #DEFAULT_MAX_SIZE} bytes.
     */
    public CacheConfig(@NonNull Context context) {
        this(new File(context.getCacheDir(), "syrovik"), DEFAULT_MAX_SIZE);
    }

    /**
     * @return the cache folder, created when missing
     */
    @NonNull
    public File getCacheRoot() {
        // Checked on every call, so a folder removed while the app runs is created again.
        if (!cacheRoot.exists()) {
            cacheRoot.mkdirs();
        }
        return cacheRoot;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
