/*
 * Every IFileSelectorCallback method has an empty body, so a caller can subclass it and override
 * only the events it needs. Events without an override are ignored.
 */
package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import java.util.List;

public class FileSelectorCallback implements IFileSelectorCallback {

    @Override
    public void canceledByUser() {
    }

    @Override
    public void uploadSelected(@NonNull List<String> uploads) {
    }

    @Override
    public void accessForbidden(@NonNull List<String> permissions) {
    }

    @Override
    public void accessGranted() {
    }

    @Override
    public void error(@NonNull Throwable throwable) {
    }

    @Override
    public void loaded() {

    }
}
