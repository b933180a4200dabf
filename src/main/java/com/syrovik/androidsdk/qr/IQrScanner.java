/*
 * Contract for a barcode scanner fed raw camera frames. decode queues a frame, and the decoded
 * text reaches the Callback's onDecoded; the Callback also carries the shared permission, hardware
 * and error callbacks.
 */
package com.syrovik.androidsdk.qr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.callbacks.ICamHardwareCheckCallback;
import com.syrovik.androidsdk.callbacks.ICommonCallback;
import com.syrovik.androidsdk.callbacks.IMicHardwareCheckCallback;
import com.syrovik.androidsdk.callbacks.IPermissionsCallback;

public interface IQrScanner {

    void decode(byte[] bytes, int width, int height);

    void setCallback(@Nullable Callback callback);

    interface Callback extends ICommonCallback,
                               IPermissionsCallback,
                               IMicHardwareCheckCallback,
                               ICamHardwareCheckCallback {

        void onDecoded(@NonNull String result);
    }

}
