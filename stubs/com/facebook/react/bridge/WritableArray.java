package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for React Native's WritableArray (a native array there): an array handed to JS. */
public class WritableArray {
    private final List<Object> values = new ArrayList<>();

    public void pushMap(@Nullable WritableMap map) {
        values.add(map);
    }

    /** What JS sees: the array with nested maps turned into Java maps. */
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object value : values) {
            out.add(Arguments.toJava(value));
        }
        return out;
    }
}
