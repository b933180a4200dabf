package com.syrovik.androidsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.CacheConfig;
import com.syrovik.androidsdk.log.ZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * File names, sizes, media types, thumbnails and the cache clean-up.
 */
public final class FileUtils {
    /**
     * Media type bits, as the file selector's filter masks and the upload queue's file types use
     * them.
     */
    public static final int TYPE_VIDEO = 1;
    /**
     * Powers of two, so they combine in a mask: TYPE_VIDEO | TYPE_IMAGE is 5.
     */
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_IMAGE = 4;

    private FileUtils() {
    }

    /**
     * @return the extension without its dot, or null when the name has none
     */
    @Nullable
    public static String getExtension(@NonNull String fileName) {
        int dot = fileName.lastIndexOf('.');
        // "a.tar.gz" gives "gz", "name." gives null, and ".hidden" gives "hidden".
        return dot >= 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : null;
    }

    /**
     * @return {@link #TYPE_VIDEO}, {@link #TYPE_AUDIO} or {@link #TYPE_IMAGE} by the file's MIME
     * type, 0 for anything else
     */
    public static int getMediaType(@NonNull String path) {
        // Only the name part is used, so dots in folder names are ignored.
        String extension = getExtension(new File(path).getName());
        String mime = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (mime == null) {
            return 0;
        } else if (mime.startsWith("video/")) {
            return TYPE_VIDEO;
        } else if (mime.startsWith("audio/")) {
            return TYPE_AUDIO;
        } else if (mime.startsWith("image/")) {
            return TYPE_IMAGE;
        }
        return 0;
    }

    @NonNull
    public static String getVideoFileName() {
        // Millisecond stamp, so two calls in the same millisecond give the same name.
        return "video_" + System.currentTimeMillis() + ".mp4";
    }

    @NonNull
    public static String getSnapshotFileName() {
        return "snapshot_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Writes the bitmap as a JPEG file.
     *
     * @return whether the file was written
     */
    public static boolean saveImage(@NonNull Bitmap bitmap, @NonNull String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // JPEG quality 90 on the 0 to 100 scale.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            ZLog.e(e, "saveImage:%s", path);
            return false;
        }
    }

    /**
     * @return the media's duration in ms, 0 when it can't be read
     */
    public static long getDurationMillis(@NonNull Uri uri, @NonNull Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A non-numeric value throws NumberFormatException, which is caught below and gives 0.
            return duration != null ? Long.parseLong(duration) : 0L;
        } catch (RuntimeException e) {
            ZLog.e(e, "getDurationMillis:%s", uri);
            return 0L;
        } finally {
            release(retriever);
        }
    }

    /**
     * @return the video frame nearest to the given time in ms, or null when there is none
     */
    @Nullable
    public static Bitmap loadVideoThumbAtTime(@NonNull Uri uri, long timeMillis, @NonNull Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // getFrameAtTime takes microseconds. Unlike getDurationMillis, errors from
            // setDataSource reach the caller.
            return retriever.getFrameAtTime(timeMillis * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            release(retriever);
        }
    }

    /**
     * @return the size in bytes of the file, or of all files under the folder
     */
    public static long folderSize(@NonNull File folder) {
        // null for a plain file, and then its own length counts. A missing path gives 0.
        File[] files = folder.listFiles();
        if (files == null) {
            return folder.length();
        }
        long size = 0L;
        for (File file : files) {
            size += folderSize(file);
        }
        return size;
    }

    /**
     * @return the size in B, KB, MB or GB, e.g. 1536 gives "1.5 KB"
     */
    @NonNull
    public static String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // Stops at TB: 1024 TB shows as "1024.0 TB". Input is at least 1024 here, so unit ends at
        // 0 or more.
        while (size >= 1024d && unit < units.length - 1) {
            size /= 1024d;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Deletes the oldest files of the cache folder until it is no larger than its maximum size.
     */
    public static void clearCacheIfNeeded(@Nullable CacheConfig cacheConfig) {
        if (cacheConfig == null) {
            return;
        }
        List<File> files = new ArrayList<>();
        collectFiles(cacheConfig.getCacheRoot(), files);
        long size = 0L;
        for (File file : files) {
            size += file.length();
        }
        // Oldest first by last-modified time, so the least recently written files go first.
        Collections.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            if (size <= cacheConfig.getMaxSize()) {
                break;
            }
            long length = file.length();
            // A file that fails to delete keeps its size counted, so newer files are deleted in
            // its place.
            if (file.delete()) {
                size -= length;
            }
        }
    }

    private static void collectFiles(@NonNull File folder, @NonNull List<File> into) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectFiles(file, into);
            } else {
                into.add(file);
            }
        }
    }

    private static void release(@NonNull MediaMetadataRetriever retriever) {
        try {
            // Errors are only logged, so a failing release in a finally block cannot replace the
            // result or the original exception.
            retriever.release();
        } catch (Exception e) {
            ZLog.e(e);
        }
    }
}
