/*
 * A folder entry built from a non-empty list of files that the loader sorts newest first. Its date
 * and preview come from the first file, and its size is the folder total computed by FileUtils.
 */
package com.syrovik.androidsdk.fileselector.items;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderItem extends BaseItem {

    private List<FileItem> files;

    @SuppressLint("CheckResult")
    public FolderItem(@NonNull File folder, @NonNull List<FileItem> files){
        super(folder);

        // An empty list throws, because the first file is read for the date here and for the
        // preview later.
        if (files.size() == 0) {
            throw new RuntimeException("Files list should not be empty.");
        }
        this.files = files;

        lastModified = files.get(0).getFile().lastModified();

        size = FileUtils.folderSize(folder);
    }

    public List<FileItem> getFiles() {
        // Returns a copy, so callers cannot change the held list.
        return new ArrayList<>(files);
    }

    public int getFilesCount() {
        return files.size();
    }

    public String getPreviewPath() {
        return files.get(0).getPath();
    }
}
