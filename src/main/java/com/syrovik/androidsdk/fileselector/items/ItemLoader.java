/*
 * Scans the top-level directories of external storage and makes one folder entry for each
 * directory that holds matching media anywhere beneath it. Each directory is walked recursively,
 * and a file is kept when its media type fits the mask. Each directory's files are sorted newest
 * first before the FolderItem is built, since it relies on that order for its date and preview.
 */
package com.syrovik.androidsdk.fileselector.items;

import android.os.Environment;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemLoader {

    private static List<File> listExternalDirectories(){
        List<File> result = new ArrayList<>();

        File[] children = Environment.getExternalStorageDirectory().listFiles();

        // listFiles gives null when the directory cannot be read; an empty list is returned then.
        if (children == null) return result;

        for (File child : children) {
            if (child.isDirectory()) {
                result.add(child);
            }
        }
        return result;
    }

    private static List<FileItem> collectMediaFiles(@NonNull File folder, int filterMask) {
        List<FileItem> result = new ArrayList<>();

        File[] files = folder.listFiles();
        if (files == null) return result;

        for (File child : files) {
            if (child.isDirectory()) {
                result.addAll(collectMediaFiles(child, filterMask));
            }
            else {
                int type = FileUtils.getMediaType(child.getAbsolutePath());
                // Keeps a file when every bit of its type is in the mask: type 2 with mask 3 gives
                // 2 & 3 = 2 and is kept, type 4 gives 0 and is skipped. A type of 0 always passes,
                // since 0 & mask is 0.
                if ((type & filterMask) == type) {
                    FileItem item = new FileItem(child);
                    item.setFileType(type);
                    result.add(item);
                }
            }
        }

        return result;
    }

    public static List<FolderItem> prepareFolders(int filterMask) {
        List<FolderItem> result = new ArrayList<>();

        List<File> folders = listExternalDirectories();
        for (File folder : folders) {
            List<FileItem> files = collectMediaFiles(folder, filterMask);
            // Directories without matches are skipped, which FolderItem needs because it throws on
            // an empty list.
            if (!files.isEmpty()) {
                // Sorts in descending order of last-modified time (rhs is compared before lhs). It
                // reads the time from disk again rather than using the value stored in each item.
                Collections.sort(files, (lhs, rhs) -> Long.compare(rhs.getFile().lastModified(), lhs.getFile().lastModified()));
                result.add(
                        new FolderItem(folder, files)
                );
            }
        }

        return result;
    }
}
