/*
 * Room database that keeps the recordings awaiting sync in one RecordingInfo table at schema
 * version 1, with RoomConverters storing maps as JSON and files as paths.
 */
package com.syrovik.androidsdk.db.impl.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.syrovik.androidsdk.db.IDatabase;
import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

/**
 * The SDK's Room database.
 */
@Database(entities = {RecordingInfo.class}, version = 1)
@TypeConverters(RoomConverters.class)
public abstract class SyrovikDatabase extends RoomDatabase implements IDatabase {
    public static final String NAME = "syrovik.db";

    // Room generates the body of this getter, and the getter also meets the IDatabase contract.
    @Override
    public abstract IRecordingInfoDao recordingInfoDao();
}
