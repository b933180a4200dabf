/*
 * Answers connectivity questions from ConnectivityManager's active network info. Both checks treat
 * a missing manager or no active network as disconnected.
 */
package com.syrovik.androidsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Network state checks.
 */
public final class NetUtils {

    private NetUtils() {
    }

    public static boolean isNetworkConnected(@NonNull Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(@NonNull Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only a connected Wi-Fi network counts; mobile and other transports give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Nullable
    private static NetworkInfo activeNetwork(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager gives null, which both callers read as no connection.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
