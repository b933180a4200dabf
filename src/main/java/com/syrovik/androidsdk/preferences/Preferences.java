/*
 * Implements IPreferences on one Android SharedPreferences file, with one key per stored value.
 * Tokens are plain strings, the extra-args map is stored as text through RoomConverters, the
 * session is split over four keys and the uploading config over two. getSession and
 * getUploadingHandlerConfig build new objects from those keys on each call, so a change to what a
 * put method writes needs the same change in its getter.
 */
package com.syrovik.androidsdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.db.impl.room.RoomConverters;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.auth.SessionModel;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;

import java.util.HashMap;

/**
 * Backed by the private SharedPreferences file "syrovik_prefs". Writes use apply(), so they reach
 * disk asynchronously, but reads on the same preferences see them at once.
 */
public class Preferences implements IPreferences {

    private SharedPreferences prefs;

    public Preferences(@NonNull Context context) {
        prefs = context.getSharedPreferences("syrovik_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public void clear() {
        // Removes every key in the file, so tokens, session, extra args and uploading config are
        // all erased.
        prefs.edit().clear().apply();
    }

    @Override
    @NonNull
    public String getAppToken() {
        String res = prefs.getString("KEY_APP_TOKEN", "");

        // The guard keeps the non-null contract whatever getString is declared to return; the
        // other token getters repeat it.
        return res != null ? res : "";
    }

    @Override
    @NonNull
    public String getClientAuthToken() {
        String res = prefs.getString("KEY_CLIENT_AUTH_TOKEN", "");

        return res != null ? res : "";
    }

    @Override
    @Nullable
    public HashMap<String, String> getExtraArgs() {
        // Decoded by the same RoomConverters pair that putExtraArgs encodes with; when the key was
        // never written, the converter is given an empty string.
        return RoomConverters.stringToMap(prefs.getString("KEY_EXTRA_ARGS", ""));
    }

    @Override
    @NonNull
    public String getServerAuthToken() {
        String res = prefs.getString("KEY_SERVER_AUTH_TOKEN", "");

        return res != null ? res : "";
    }

    @Override
    @Nullable
    public SessionModel getSession() {
        SessionModel sessionModel = null;
        // A non-empty token is the only sign that a session exists. The other three keys are read
        // with defaults false, 0 and empty, so a partly written session still yields an object.
        if (!TextUtils.isEmpty(prefs.getString("KEY_SESSION_TOKEN", ""))) {
            sessionModel = new SessionModel(
                prefs.getBoolean("KEY_SESSION_IS_TESTING", false),
                prefs.getString("KEY_SESSION_TOKEN", ""),
                prefs.getLong("KEY_SESSION_CREATED_AT", 0L),
                prefs.getString("KEY_SESSION_KEY", "")
            );
        }

        ZLog.d("Current session:%s", sessionModel);

        return sessionModel;
    }

    @Override
    @NonNull
    public UploadingConfig getUploadingHandlerConfig() {
        // Values that were never stored fall back to Wi-Fi only false and a sync interval of -1.
        return new UploadingConfig.Builder()
            .useWifiOnly(prefs.getBoolean("KEY_UPLOADING_WIFI", false))
            .syncInterval(prefs.getLong("KEY_UPLOADING_SYNC", -1))
            .build();

    }

    @Override
    public void putAppToken(@NonNull String token) {
        prefs.edit().putString("KEY_APP_TOKEN", token).apply();
    }

    @Override
    public void putClientAuthToken(@NonNull String token) {
        prefs.edit().putString("KEY_CLIENT_AUTH_TOKEN", token).apply();
    }

    @Override
    public void putExtraArgs(@Nullable HashMap<String, String> args) {
        prefs.edit().putString("KEY_EXTRA_ARGS", RoomConverters.mapToString(args)).apply();
    }

    @Override
    public void putServerAuthToken(@NonNull String token) {
        prefs.edit().putString("KEY_SERVER_AUTH_TOKEN", token).apply();
    }

    @Override
    public void putSession(@Nullable SessionModel session) {
        if(session != null) {
            // Each field goes through its own editor and apply(); getSession keys only on the
            // token, so it reports a session once the token is written.
            prefs.edit().putBoolean("KEY_SESSION_IS_TESTING", session.isTestingApplication()).apply();
            prefs.edit().putString("KEY_SESSION_TOKEN", session.getToken()).apply();
            prefs.edit().putLong("KEY_SESSION_CREATED_AT", session.getCreatedAtMillis()).apply();
            prefs.edit().putString("KEY_SESSION_KEY", session.getSessionKey()).apply();
        } else {
            // Removing all four keys empties the token, so getSession returns null afterwards.
            prefs.edit().remove("KEY_SESSION_IS_TESTING").apply();
            prefs.edit().remove("KEY_SESSION_TOKEN").apply();
            prefs.edit().remove("KEY_SESSION_CREATED_AT").apply();
            prefs.edit().remove("KEY_SESSION_KEY").apply();
        }
    }

    @Override
    public void putUploadingHandlerConfig(@NonNull UploadingConfig config) {
        prefs.edit().putBoolean("KEY_UPLOADING_WIFI", config.getShouldUseWifiOnly()).apply();
        prefs.edit().putLong("KEY_UPLOADING_SYNC", config.getSyncInterval()).apply();
    }

}
