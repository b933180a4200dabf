/*
 * Contract for the SDK's stored state: an app token, client and server auth tokens, an optional
 * map of extra arguments, an optional session and the uploading config. Token getters are declared
 * non-null, while the session and extra arguments are nullable, so callers must test those two.
 */
package com.syrovik.androidsdk.preferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.auth.SessionModel;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;

import java.util.HashMap;

public interface IPreferences {

    void clear();

    @NonNull
    String getAppToken();

    @NonNull
    String getClientAuthToken();

    @Nullable HashMap<String, String> getExtraArgs();

    @NonNull
    String getServerAuthToken();

    @Nullable SessionModel getSession();

    @NonNull
    UploadingConfig getUploadingHandlerConfig();

    void putAppToken(@NonNull String token);

    void putClientAuthToken(@NonNull String token);

    void putExtraArgs(@Nullable HashMap<String, String> args);

    void putServerAuthToken(@NonNull String token);

    void putSession(@Nullable SessionModel session);
    
    void putUploadingHandlerConfig(@NonNull UploadingConfig config);

}
