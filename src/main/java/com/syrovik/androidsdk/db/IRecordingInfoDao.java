package com.syrovik.androidsdk.db;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * The recordings stored for the periodic sync.
 */
@Dao
public interface IRecordingInfoDao {

    /**
     * Stores the recording (replacing a stored one of the same file) on an IO thread, so callers
     * on the main thread may subscribe to it.
     */
    @NonNull
    default Completable add(@NonNull RecordingInfo info) {
        // Nothing is stored until subscription, and each subscribe inserts again.
        return Completable.fromAction(() -> insert(info)).subscribeOn(Schedulers.io());
    }

    /**
     * Called directly, this runs on the caller's thread, and Room rejects main-thread queries
     * unless the database allows them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(@NonNull RecordingInfo info);

    @NonNull
    @Query("SELECT * FROM RecordingInfo")
    List<RecordingInfo> getAll();

    /**
     * Rows are matched by their primary key, the recording file; infos that aren't stored are
     * ignored.
     */
    @Delete
    void delete(@NonNull List<RecordingInfo> infos);
}
