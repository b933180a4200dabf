/*
 * Receives the result of the folder load started by the fragment's refresh listener, on the main
 * thread. On success it shows or hides the empty view and hands the folders to setFolders; on
 * error it logs, reports the error to the callback when one is set, and shows the empty view.
 */
package com.syrovik.androidsdk.fileselector;

import android.view.View;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.fileselector.items.FolderItem;
import com.syrovik.androidsdk.log.ZLog;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.List;

class FolderLoadObserver implements SingleObserver<List<FolderItem>> {

  /**
   * Holds the fragment directly and writes its package-private folders and emptyView fields.
   */
  final FileSelectorFragment fragment;

  FolderLoadObserver(FileSelectorFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSubscribe(@NonNull Disposable d) {}

  @Override
  public void onSuccess(@NonNull List<FolderItem> folderItems) {
    // The folders are shown even when the list is empty, so no stale rows stay behind the empty
    // view.
    fragment.folders = folderItems;

    if (folderItems.isEmpty()) {
      fragment.emptyView.setVisibility(View.VISIBLE);
    } else {
      fragment.emptyView.setVisibility(View.GONE);
    }
    fragment.setFolders(folderItems);
  }

  @Override
  public void onError(Throwable e) {
    ZLog.e(e);
    if (fragment.getCallback() != null) {
      fragment.getCallback().error(e);
    }
    fragment.emptyView.setVisibility(View.VISIBLE);
  }
}
