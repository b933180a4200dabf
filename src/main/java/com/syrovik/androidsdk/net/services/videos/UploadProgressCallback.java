/*
 * Receives the multipart upload started by UploadCallback and passes its events outward. Progress
 * goes to the caller's callback when it implements IProgressCallback, and to the service's
 * progress delegate. A failure goes to the failed delegate and the callback, and the final
 * response to the complete delegate and the callback. The service, the file and the caller's
 * callback are all reached through the UploadCallback given to the constructor.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.callbacks.IProgressCallback;
import com.syrovik.androidsdk.net.callbacks.ProgressCallback;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.videos.VideoWithUrlDataModel;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class UploadProgressCallback extends ProgressCallback {
    /**
     * Token of the created video, used for the complete delegate; progress updates use the token
     * passed with each update instead.
     */
    final String token;
    final UploadCallback uploadCallback;
    final VideoWithUrlDataModel model;

    UploadProgressCallback(UploadCallback uploadCallback, String token, VideoWithUrlDataModel model) {
        super();
        this.uploadCallback = uploadCallback;
        this.token = token;
        this.model = model;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (uploadCallback.service.uploadFailedDelegate != null) {
            uploadCallback.service.uploadFailedDelegate.update(uploadCallback.file.getName(), e);
        }

        uploadCallback.callback.onFailure(call, e);
    }

    @Override
    public void onProgressUpdate(@NonNull String videoToken, @NonNull File file, long byteWritten, long totalBytes) {
        // Each update is wrapped in a MediaRequest that carries the created video and the bytes
        // written; for example, 4096 of 10000 bytes gives MediaRequest(video, 4096).
        if (uploadCallback.callback instanceof IProgressCallback) {
            ((IProgressCallback) uploadCallback.callback).onProgressUpdate(
                    new MediaRequest(model.getVideo(), byteWritten), videoToken, file, byteWritten, totalBytes);
        }

        if (uploadCallback.service.uploadProgressChangedDelegate != null) {
            uploadCallback.service.uploadProgressChangedDelegate.update(videoToken, file.getName(), byteWritten, totalBytes);
        }
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // Complete fires on a 2xx response only; the caller's callback turns any other into an
        // error.
        if (response.isSuccessful() && uploadCallback.service.uploadCompleteDelegate != null) {
            uploadCallback.service.uploadCompleteDelegate.update(token, uploadCallback.file.getName());
        }

        uploadCallback.callback.onResponse(call, response);
    }
}
