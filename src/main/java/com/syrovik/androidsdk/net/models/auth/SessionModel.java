/*
 * Holds an authentication session that Gson maps to and from JSON: a testing-application flag, a
 * token, a creation time in milliseconds and a session key. The constructors chain upward from the
 * no-argument one, so each later constructor only overwrites what the earlier one set. Equality
 * and hashing use the flag, the token and the creation time, but not the session key.
 */
package com.syrovik.androidsdk.net.models.auth;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.Arrays;
import java.util.Objects;

public class SessionModel extends BaseApiModel {
    @SerializedName("testing_application") private boolean testingApplication;
    @SerializedName("token") private String token;
    /**
     * Defaults to the moment of construction. Gson builds through the no-argument constructor, so
     * a payload with a "created" value replaces this default and one without it keeps the default.
     */
    @SerializedName("created") private long createdAtMillis = System.currentTimeMillis();
    @SerializedName("key") private String sessionKey;

    public SessionModel(){}

    public SessionModel(boolean testingApplication, String token){
        this();
        this.testingApplication = testingApplication;
        this.token = token;
    }

    public SessionModel(boolean testingApplication, String token, long createdAtMillis, String sessionKey) {
        this(testingApplication, token);
        this.createdAtMillis = createdAtMillis;
        this.sessionKey = sessionKey;
    }

    public boolean isTestingApplication() {
        return testingApplication;
    }

    public String getToken() {
        return token;
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String key) {
        this.sessionKey = key;
    }

    @Override
    @NonNull
    public String toString() {
        return "SessionModel{" +
               "testingApplication=" + testingApplication +
               ", token='" + token + '\'' +
               ", createdAtMillis=" + createdAtMillis +
               ", sessionKey='" + sessionKey + '\'' +
               '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || SessionModel.class != obj.getClass())
            return false;
        SessionModel otherModel = (SessionModel) obj;
        // The session key is left out, so two sessions that differ only in key compare equal, and
        // setSessionKey never changes the result.
        return !(testingApplication != otherModel.testingApplication
                || createdAtMillis != otherModel.createdAtMillis
                || !Objects.equals(token, otherModel.token));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, boxed into an array, so equal
        // sessions always get equal hash codes.
        return Arrays.hashCode(new Object[]{testingApplication, token, createdAtMillis});
    }
}
