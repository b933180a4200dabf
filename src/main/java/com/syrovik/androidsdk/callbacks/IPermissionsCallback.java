package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * accessForbidden receives only the permissions that were denied, not all that were asked for.
 */
public interface IPermissionsCallback extends IErrorCallback {

    /**
     * Tells, that asked permissions are denied by user.
     *
     * @param permissions denied permissions
     */
    void accessForbidden(@NonNull List<String> permissions);

    /**
     * Tells, that asked permissions are granted by user.
     */
    void accessGranted();
}
