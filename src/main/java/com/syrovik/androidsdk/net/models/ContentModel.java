/*
 * Contract for a content item that exposes a date, key, token, title, description and state
 * string, with title, description, state and key settable; five named status strings are declared
 * alongside.
 */
package com.syrovik.androidsdk.net.models;

public interface ContentModel {
    String STATUS_EMPTY = "EMPTY";
    String STATUS_PROCESSING = "PROCESSING";
    String STATUS_READY = "READY";
    String STATUS_VERIFIED = "VERIFIED";
    String STATUS_FAILED = "FAILED";

    long getDate();

    String getKey();

    String getStateString();

    String getTitle();

    String getDescription();

    String getToken();

    void setTitle(String title);

    void setDescription(String description);

    void setStateString(String stateString);

    void setKey(String key);


}
