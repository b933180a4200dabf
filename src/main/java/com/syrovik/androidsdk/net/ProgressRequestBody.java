/*
 * Sends a file as an OkHttp request body and reports upload progress. The length is read once and
 * cached, the media type comes from the file extension, and writeTo copies the file to the sink in
 * chunks, posting each running total to the main thread.
 */
package com.syrovik.androidsdk.net;

import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.callbacks.ProgressCallback;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    /**
     * -1 means not yet read; File.length() is never negative, so the first call fixes the value.
     */
    private long contentLengthCache = -1L;
    private File file;
    private String name;
    private ProgressCallback callback = null;

    public ProgressRequestBody(String name, File file, ProgressCallback callback) {
        this.file = file;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public long contentLength() {
        if (contentLengthCache < 0L) {
            contentLengthCache = file.length();
        }
        return contentLengthCache;
    }

    @Override
    public MediaType contentType() {
        String ext = FileUtils.getExtension(file.getName());
        if (ext != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (!ValidationHelper.isNullOrEmpty(type)) {
                return MediaType.parse(type);
            }
        }
        // Null leaves the body without a Content-Type, as when the name has no extension or no
        // known mapping.
        return null;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            Buffer buf = new Buffer();
            long read;
            long total = 0;
            Handler handler = new Handler(Looper.getMainLooper());

            while ((read = source.read(buf, 2048)) != -1L) {
                sink.write(buf, read);
                total += read;
                final long upload = total;
                final long size = contentLength();
                // Skipped with no callback or a zero-length file; posts run later, possibly after
                // writeTo returns.
                if (callback != null && size > 0) {
                    handler.post(() -> {
                        callback.onProgressUpdate(upload, size);
                        callback.onProgressUpdate(name, file, upload, size);
                    });
                }
            }
        } finally {
            // Runs on failure too, flushing what was written; closeQuietly also accepts the null
            // left when Okio.source throws.
            sink.flush();
            Util.closeQuietly(source);
        }
    }
}
