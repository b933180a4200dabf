/*
 * A single file entry that reads its size and modification time from disk once, in the
 * constructor, and can also carry a duration and an info message. Equality and the hash code use
 * only the wrapped File, so two items for the same path count as one in sets and lists.
 */
package com.syrovik.androidsdk.fileselector.items;

import androidx.annotation.NonNull;

import java.io.File;

public class FileItem extends BaseItem {

    private long durationMillis;
    private String infoMessage;

    public FileItem(@NonNull File file) {
        super(file);

        // These are snapshots; later changes to the file on disk are not seen.
        lastModified = getFile().lastModified();
        size = getFile().length();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileItem)) return false;

        FileItem item = (FileItem) obj;
        return getFile().equals(item.getFile());
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    @Override
    public int hashCode() {
        return getFile().hashCode();
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setInfoMessage(String infoMessage) {
        this.infoMessage = infoMessage;
    }
}
