package com.syrovik.androidsdk;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.callbacks.IAnalyticsManager;

/**
 * What the SDK's services need from the facade: the auth tokens and session key that sign URLs,
 * and the shared analytics queue.
 */
public interface ISyrovik {

    /**
     * @return the client auth token, empty when none is set
     */
    @NonNull
    String getClientAuthToken();

    /**
     * @return the server auth token, empty when none is set
     */
    @NonNull
    String getServerAuthToken();

    /**
     * @return the name of the query parameter that carries the session token
     */
    @NonNull
    String getSessionKey();

    /**
     * Fetch this on use rather than keep it: Syrovik replaces the manager when the app token
     * changes.
     */
    @NonNull
    IAnalyticsManager analyticsManager();
}
