package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * error is inherited through both parent interfaces, and a single implementation satisfies both.
 */
public interface IFileSelectorCallback extends ICommonCallback, IPermissionsCallback {

    /**
     *
     * @param uris selected uploads uris list
     */
    void uploadSelected(@NonNull List<String> uris);

}
