package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/**
 * Stand-in for React Native's Promise (see README, stand-ins): the native side settles what JS awaits.
 * The host stand-in (com.facebook.react.ReactInstanceManager) hands the value to the JS side.
 */
public interface Promise {
    /**
     * Only resolve here; React Native's Promise also has reject methods.
     */
    void resolve(@Nullable Object value);
}
