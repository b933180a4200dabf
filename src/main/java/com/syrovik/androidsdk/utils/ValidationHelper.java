/*
 * Overloads that return true for null, for zero-length text, for maps with no entries and for
 * bundles with no keys; a string of spaces counts as not empty.
 */
package com.syrovik.androidsdk.utils;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Null-or-empty checks.
 */
public final class ValidationHelper {

    private ValidationHelper() {
    }

    public static boolean isNullOrEmpty(@Nullable CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(@Nullable Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }
}
