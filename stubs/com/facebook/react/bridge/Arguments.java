package com.facebook.react.bridge;

/** Stand-in for React Native's Arguments: makes the maps and arrays handed to JS. */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }

    /** A value as JS receives it: maps and arrays as Java maps and lists, anything else as it is. */
    public static Object toJava(Object value) {
        if (value instanceof WritableMap) {
            return ((WritableMap) value).toHashMap();
        }
        if (value instanceof WritableArray) {
            return ((WritableArray) value).toArrayList();
        }
        return value;
    }
}
