/*
 * Callback a parent fragment implements to receive the filter picked in the bottom sheet.
 */
package com.syrovik.androidsdk.fileselector.filter;

import androidx.annotation.NonNull;

public interface OnFilterSelectedListener {
    void onFilterSelected(@NonNull FilterType filterType);
}
