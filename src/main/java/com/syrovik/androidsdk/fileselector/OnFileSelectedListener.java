/*
 * Callback for a single chosen file; the fragment answers by uploading it.
 */
package com.syrovik.androidsdk.fileselector;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.fileselector.items.FileItem;

public interface OnFileSelectedListener {

  void onFileSelected(@NonNull FileItem fileItem);
}
