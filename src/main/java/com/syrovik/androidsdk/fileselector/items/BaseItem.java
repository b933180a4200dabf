/*
 * Serializable base for file and folder entries. It wraps a File, derives the name, path and file
 * URI from it, and holds the size, modification time and media type that subclasses and the loader
 * fill in.
 */
package com.syrovik.androidsdk.fileselector.items;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.Serializable;

public abstract class BaseItem implements Serializable {

    protected long size;
    protected long lastModified;

    protected File file;

    /**
     * Set by ItemLoader from FileUtils.getMediaType; stays 0 until then.
     */
    protected int fileType;

    public BaseItem(@NonNull File file){
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public int getFileType() {
        return fileType;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public long getSize() {
        return size;
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
