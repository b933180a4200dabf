package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Stand-in for React Native's ReactPackage: the host creates the app's native modules from it. */
public interface ReactPackage {
    /**
     * React Native's ReactPackage also declares createViewManagers.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
