package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for React Native's WritableMap (a native map there): a map handed to JS. */
public class WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putArray(String key, @Nullable WritableArray value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, @Nullable String value) {
        values.put(key, value);
    }

    /** What JS sees: the map with nested maps and arrays turned into Java maps and lists. */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.put(e.getKey(), Arguments.toJava(e.getValue()));
        }
        return out;
    }
}
