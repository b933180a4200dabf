/*
 * Hands out the DAO for stored recording info; Syrovik builds it with Room.
 */
package com.syrovik.androidsdk.db;

import androidx.annotation.NonNull;

/**
 * The SDK's database.
 */
public interface IDatabase {

    @NonNull
    IRecordingInfoDao recordingInfoDao();
}
