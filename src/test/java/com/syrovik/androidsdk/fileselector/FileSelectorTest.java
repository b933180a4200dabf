/*
 * Drives the file selector fragment inside a host activity over three media files with distinct
 * names, sizes and modification times. The tests cover the folder list, sorting through the filter
 * sheet, previews, duration limits, selection and the hand-off to the upload queue. Before each
 * test the files are written, the sort filters reset and media permissions granted. start then
 * configures the selector and builds the activity, and views are reached through the fragment's
 * own view. The FilterType constants and the upload queue keep state across tests, which
 * writeFolder and dropQueue reset.
 */
package com.syrovik.androidsdk.fileselector;

import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.ApiTestBase;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.FileSelectorCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.fileselector.filter.FilterBottomSheet;
import com.syrovik.androidsdk.fileselector.filter.FilterType;
import com.syrovik.androidsdk.fileselector.items.FileItem;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;
import com.syrovik.androidsdk.ui.activities.BaseActivity;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The file selector hosted by an app's activity, on a folder of small media files the test
 * writes to external storage, with the upload queue sending to the media-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest extends ApiTestBase {

    /** An app's screen hosting the selector. */
    public static class HostActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the views inflated afterwards use it.
            setTheme(R.style.Theme_Syrovik);
            super.onCreate(savedInstanceState);
            // The fragment is attached only on first creation, because after a restore the
            // fragment manager brings back the one it had.
            if (savedInstanceState == null) {
                attachFragmentWithActivityArgs(new FileSelectorFragment());
            }
        }
    }

    /**
     * Records each FileSelectorCallback call as text, in order.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private HostActivity activity;
    private FileSelectorFragment selector;
    private File song;
    private File photo;
    private File clip;

    @Before
    public void writeFolder() throws IOException {
        // The filters are enum constants whose sort state outlives a test, so each test starts
        // from the default order.
        FilterType.RECENT.reset();
        FilterType.NAME.reset();
        FilterType.SIZE.reset();
        File media = new File(Environment.getExternalStorageDirectory(), "Media");
        // names, sizes and dates (minutes ago) each give another order
        song = write(new File(media, "a_song.mp3"), 2000, 3);
        photo = write(new File(media, "b_photo.png"), 3000, 1);
        clip = write(new File(media, "sub/c_clip.mp4"), 1000, 2);
        // An empty folder, which the folder list must leave out.
        new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();
        // Only the clip (1:30) and the song (0:30) get a duration, and the photo has none.
        duration(clip, 90_000);
        duration(song, 30_000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO);
    }

    /** The queue is process-wide; each test's application gets its own. */
    @After
    public void dropQueue() throws Exception {
        // Clears the private static singleton through reflection so the next test builds a queue
        // for its own application.
        java.lang.reflect.Field instance = UploadingHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void picksSeveralFilesOfAFolderAndTheQueueSendsEachByItsType() throws Exception {
        Map<File, Integer> sentTypes = new ConcurrentHashMap<>();
        Map<File, String> tokens = new ConcurrentHashMap<>();
        IUploadingHandler queue = syrovik.getUploadingHandler();
        queue.setConfig(new UploadingConfig.Builder().startAsForeground(true).build());
        // Only uploaded records anything, keyed by file; the other methods are there to satisfy
        // the interface.
        queue.addUploadingCallback(new IUploadingHandler.Callback() {
            public void uploadingStarted(@NonNull RecordingInfo info) { }
            public void uploadProgress(@NonNull RecordingInfo info, long uploaded, long total) { }
            public void uploaded(@NonNull RecordingInfo info) {
                sentTypes.put(info.getRecording(), info.getFileType());
                tokens.put(info.getRecording(), info.getToken());
            }
            public void verified(@NonNull RecordingInfo info) { }
            public void processing(@NonNull RecordingInfo info) { }
            public void processed(@NonNull RecordingInfo info) { }
            public void error(@NonNull RecordingInfo info, @NonNull Throwable error) { }
            public void onEmptyQueue() { }
        });
        // This runs with multiple selection and a maxDuration of 0.
        start(true, 0);

        // the folders: only the one with media, its subfolder's files included
        RecyclerView list = list();
        assertTrue(list.getAdapter() instanceof FolderAdapter);
        // Only Media is listed: Empty holds no files, and the file in Media/sub is counted under
        // Media.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.tv_empty).getVisibility());
        openFolder();
        // The default order is most recent first.
        assertEquals(Arrays.asList("b_photo.png", "c_clip.mp4", "a_song.mp3"), shown());

        // sorting through the filter sheet: name (Z to A), the same again reverses it, then size
        filter(1);
        assertEquals(Arrays.asList("c_clip.mp4", "b_photo.png", "a_song.mp3"), shown());
        // The chosen filter also shows as the header label.
        assertEquals("Name", ((TextView) view(R.id.tv_name)).getText().toString());
        filter(1);
        assertEquals(Arrays.asList("a_song.mp3", "b_photo.png", "c_clip.mp4"), shown());
        filter(2);
        // Size sorts largest first: photo 3000, song 2000, clip 1000.
        assertEquals(Arrays.asList("b_photo.png", "a_song.mp3", "c_clip.mp4"), shown());

        // a video previews in the player, back closes the preview only; an image opens elsewhere
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertTrue(selector.getChildFragmentManager().findFragmentById(R.id.fs_content) instanceof VideoPlayerFragment);
        activity.onBackPressed();
        idle();
        assertNull(selector.getChildFragmentManager().findFragmentById(R.id.fs_content));
        // Position 0 is the photo, which opens through a chooser whose inner intent carries a
        // content URI for the file.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("content://com.syrovik.androidsdk.provider/external/Media/b_photo.png", shared.toString());

        // several files are checked, nothing goes until confirmed
        check(0);
        check(1);
        check(2);
        // Checking position 2 twice unchecks the clip, leaving the photo and the song.
        check(2);
        assertTrue(told.isEmpty());
        view(R.id.fab_confirm).performClick();

        // Confirming hands both paths to the callback at once, photo then song, and finishes the
        // host activity.
        assertEquals(Arrays.asList("uploadSelected [" + photo.getPath() + ", " + song.getPath() + "]"), told);
        assertTrue(activity.isFinishing());
        // The uploads run in the background, so the looper is pumped until both are reported.
        waitFor(() -> sentTypes.size() == 2);
        // The queue records a different file type for the image and for the audio.
        assertEquals(Integer.valueOf(4), sentTypes.get(photo));
        assertEquals(Integer.valueOf(2), sentTypes.get(song));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.uploadedFile(tokens.get(photo)));
        assertArrayEquals(Files.readAllBytes(song.toPath()), server.uploadedFile(tokens.get(song)));
    }

    @Test
    public void singleSelectionPicksAtOnceAndTooLongFilesCantBePicked() {
        // Single selection with a 60,000 ms limit.
        start(false, 60_000);
        openFolder();
        // Confirm starts disabled.
        assertFalse(view(R.id.fab_confirm).isEnabled());

        // c_clip (1:30) is over the limit of 1:00, a_song (0:30) is not
        View clipRow = list().findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Longer than 1:00 (1:30)", ((TextView) clipRow.findViewById(R.id.tv_info)).getText().toString());
        assertFalse(clipRow.findViewById(R.id.cb_select).isEnabled());
        assertEquals(View.GONE, list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_info).getVisibility());

        // In single mode, one check completes the pick without confirm.
        check(2);
        assertEquals(Arrays.asList("uploadSelected [" + song.getPath() + "]"), told);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noMediaShowsTheEmptyMessageAndBackCancels() {
        // Empty stays, so no folder has any media.
        for (File file : Arrays.asList(song, photo, clip)) {
            assertTrue(file.delete());
        }
        start(true, 0);

        assertEquals(View.VISIBLE, view(R.id.tv_empty).getVisibility());
        assertEquals("No media files found.", ((TextView) view(R.id.tv_empty)).getText().toString());
        // Back with no folder open cancels the whole selection.
        activity.onBackPressed();
        assertEquals(Arrays.asList("canceledByUser"), told);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listModeAndBackFromAFolderToTheFolders() {
        start(true, 0);
        // The view-mode toggle switches the list from grid to rows.
        view(R.id.iv_view_mode).performClick();
        idle();
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        View folderRow = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Media", ((TextView) folderRow.findViewById(R.id.tv_name)).getText().toString());
        // 6000 bytes / 1024 = 5.86, shown as 5.9 KB.
        assertEquals("Size: 5.9 KB", ((TextView) folderRow.findViewById(R.id.tv_size)).getText().toString());

        openFolder();
        // Back from inside a folder returns to the folder list without finishing or calling the
        // callback.
        activity.onBackPressed();
        idle();
        assertTrue(list().getAdapter() instanceof FolderAdapter);
        assertFalse(activity.isFinishing());
        assertTrue(told.isEmpty());
    }

    @Test
    public void aTapOnARowWithNoPositionYetDoesNothing() {
        start(true, 0);
        View folderRow = list().findViewHolderForAdapterPosition(0).itemView;
        // After notifyDataSetChanged, the held row has no adapter position until the next layout,
        // so its click must be ignored.
        list().getAdapter().notifyDataSetChanged();
        folderRow.performClick();
        idle();
        // Since the folder tap did nothing, openFolder's own tap still opens it.
        openFolder();
        View videoRow = list().findViewHolderForAdapterPosition(1).itemView;
        list().getAdapter().notifyDataSetChanged();
        videoRow.performClick();
        // Likewise, the video row's stale click opens no preview.
        assertNull(selector.getChildFragmentManager().findFragmentById(R.id.fs_content));
    }

    @Test
    public void aRestoredFilterIsItsConstant() throws Exception {
        FilterType.SIZE.setReversed(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Java writes an enum constant by name only, so reading it back yields the same SIZE
        // object rather than a copy.
        new ObjectOutputStream(bytes).writeObject(FilterType.SIZE);
        FilterType.SIZE.reset();

        Object restored = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertSame(FilterType.SIZE, restored);
        assertTrue(FilterType.SIZE.isReversed());
    }

    private void start(boolean multiple, long maxDuration) {
        // Builds on the SDK's own selector config, setting the selection mode, the duration limit
        // and a callback that records each call in told.
        new FileSelectorConfig.Builder(syrovik.getFileSelectorConfig())
                .allowMultipleSelection(multiple)
                .maxDuration(maxDuration)
                .callback(new FileSelectorCallback() {
                    @Override
                    public void uploadSelected(@NonNull List<String> paths) {
                        told.add("uploadSelected " + paths);
                    }

                    @Override
                    public void canceledByUser() {
                        told.add("canceledByUser");
                    }
                });
        // setup runs the activity through create, start and resume, so HostActivity attaches the
        // fragment.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        selector = (FileSelectorFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Ready once the folder list has rows or the empty message shows.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0
                || view(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }

    private void openFolder() {
        // Media is the only folder shown, so row 0 opens it.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> list().getAdapter() instanceof FileAdapter);
        idle();
    }

    private void filter(int position) {
        view(R.id.cl_filter).performClick();
        idle();
        // The sheet is the selector's first child fragment; as the sort checks show, position 1 is
        // Name and position 2 is Size.
        FilterBottomSheet sheet = (FilterBottomSheet) selector.getChildFragmentManager().getFragments().get(0);
        RecyclerView filters = sheet.requireView().findViewById(R.id.rv_filters);
        filters.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private void check(int position) {
        // The checkbox is clicked rather than the row, because a row click opens a preview.
        list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cb_select).performClick();
        idle();
    }

    private List<String> shown() {
        FileAdapter adapter = (FileAdapter) list().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileItem item = adapter.getItem(i);
            names.add(item.getName());
        }
        return names;
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.rv_file_items);
    }

    private View view(int id) {
        return selector.requireView().findViewById(id);
    }

    private static File write(File file, int size, int minutesAgo) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // minutesAgo is an int, and multiplying by the long 60_000L keeps the product a long: 3
        // minutes gives 180000 ms before now.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L);
        return file;
    }

    private static void duration(File file, long millis) {
        // The duration is registered under a file URI data source for this file, so the shadow
        // retriever returns it when that source is read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }

    /** Runs the main looper's tasks due in the next 100 ms (frames, the queue's ticks). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper, where the loads off the main thread come back, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of a 100 ms idle and a 10 ms sleep, about 10 s of wall time and 100 s
        // of looper time. The final assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
