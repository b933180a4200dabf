package com.syrovik.androidsdk.db.impl.room.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A recording on its way to the server: the file, its cover shot, the extra arguments sent with
 * it, its file type (1 video, 2 audio, 4 image), the token the server gave it and how far it got.
 * A stored recording is keyed by its file, so storing it again replaces the row.
 */
@Entity
public class RecordingInfo implements Serializable {
    /**
     * The primary key, stored as its path, so one path has at most one row and inserting it again
     * replaces that row.
     */
    @PrimaryKey
    @NonNull
    private File recording;
    @Nullable
    private File coverShot;
    @Nullable
    private HashMap<String, String> extraArgs;
    /**
     * One of the type values in the class comment; nothing here checks it.
     */
    private int fileType;
    @Nullable
    private String token;
    /**
     * Progress flags, all false for a new recording; each is set on its own and nothing here keeps
     * them consistent.
     */
    private boolean uploaded;
    private boolean verified;
    private boolean processed;
    private boolean failed;

    /**
     * Room fills recording, coverShot, extraArgs and fileType through this constructor, matching
     * parameter names to field names, so renaming either side breaks reading rows; the other
     * fields come through their setters.
     */
    public RecordingInfo(@NonNull File recording, @Nullable File coverShot,
                         @Nullable HashMap<String, String> extraArgs, int fileType) {
        this.recording = recording;
        this.coverShot = coverShot;
        this.extraArgs = extraArgs;
        this.fileType = fileType;
    }

    @NonNull
    public File getRecording() {
        return recording;
    }

    @Nullable
    public File getCoverShot() {
        return coverShot;
    }

    @Nullable
    public HashMap<String, String> getExtraArgs() {
        return extraArgs;
    }

    public int getFileType() {
        return fileType;
    }

    @Nullable
    public String getToken() {
        return token;
    }

    public void setToken(@Nullable String token) {
        this.token = token;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
