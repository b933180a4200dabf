/*
 * Adapter that implements every IQrScanner.Callback method as a no-op, so a caller can subclass it
 * and override only the events it handles, such as onDecoded.
 */
package com.syrovik.androidsdk.qr;

import androidx.annotation.NonNull;

import java.util.List;

public class QrScannerCallback implements IQrScanner.Callback {

    @Override
    public void onDecoded(@NonNull String result) {}

    @Override
    public void accessForbidden(@NonNull List<String> list) {}

    @Override
    public void accessGranted() {}

    @Override
    public void canceledByUser() {}

    @Override
    public void error(@NonNull Throwable error) {}

    @Override
    public void hasCamera() {}

    @Override
    public void hasMicrophone() {}

    @Override
    public void loaded() {}

    @Override
    public void noCamera() {}

    @Override
    public void noMicrophone() {}

}
