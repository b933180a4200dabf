/*
 * Every IPlayerCallback method has an empty body, including those inherited from ICommonCallback,
 * IPermissionsCallback and IErrorCallback. A subclass can override only the player events it cares
 * about, and the rest are ignored.
 */
package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import java.util.List;

public class PlayerCallback implements IPlayerCallback {
    @Override
    public void accessForbidden(@NonNull List<String> permissions) {
    }

    @Override
    public void accessGranted() {
    }

    @Override
    public void ended() {
    }

    @Override
    public void error(@NonNull Throwable throwable) {
    }

    @Override
    public void loaded() {
    }

    @Override
    public void paused() {
    }

    @Override
    public void playing() {
    }

    @Override
    public void readyToPlay() {
    }

    @Override
    public void seek(long position) {
    }

    @Override
    public void canceledByUser() {
    }
}
