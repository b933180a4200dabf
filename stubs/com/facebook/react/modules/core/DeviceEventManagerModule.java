package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

/** Stand-in for React Native's DeviceEventManagerModule: holds the JS module that native events are emitted on. */
public class DeviceEventManagerModule {
    /** JS module: each emit reaches the JS side's listeners of that event name. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, @Nullable Object data);
    }
}
