/*
 * Exercises the SDK's player pieces under Robolectric: the player activity started from a server
 * token or from local URIs, the video fragment nested in a file selector, the word-by-word
 * subtitle view, and the PlayerHolderView's styling, mute, tap and full-screen handling. Styling
 * reaches the views through the shared player config: style() edits it, and each PlayerHolderView
 * built afterwards reads it, so a test sets its style before building a view. Asynchronous work is
 * driven by idling or advancing the main looper, with short real sleeps while API and player
 * threads finish.
 */
package com.syrovik.androidsdk.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.NoSampleRenderer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.SilenceMediaSource;
import com.google.gson.Gson;
import com.syrovik.androidsdk.ApiTestBase;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.fileselector.OnFileSelectedListener;
import com.syrovik.androidsdk.fileselector.items.FileItem;
import com.syrovik.androidsdk.net.models.videos.SubtitlesModel;
import com.syrovik.androidsdk.ui.activities.PlayerActivity;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;
import com.syrovik.androidsdk.ui.theming.PlayerStyle;
import com.syrovik.androidsdk.widgets.PlayerHolderView;
import com.syrovik.androidsdk.widgets.SubtitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The player screen and the embeddable player views, as an app starts and embeds them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends ApiTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void style(PlayerStyle style) {
        // The builder's result is discarded, so the style takes effect only through the builder
        // writing into the shared config it was given; the view tests depend on that.
        new PlayerConfig.Builder(Syrovik.getInstance(app()).getPlayerConfig()).style(style);
    }

    private static Player playerOf(Fragment fragment) {
        // Reaches through the holder view and its player view to the underlying ExoPlayer.
        return ((PlayerHolderView) fragment.requireView().findViewById(R.id.phv_player)).getPlayer().getPlayer();
    }

    private static Uri playing(Player player) {
        // Returns the current media item's Uri; a player with no item fails here, so callers wait
        // for one first.
        return player.getCurrentMediaItem().playbackProperties.uri;
    }

    @Test
    public void startPlayerPlaysTheVideoTheServerHasForTheToken() throws Exception {
        File clip = file("clip.mp4", 4000);
        // Uploading a clip yields the token the player resolves; a client auth token is stored
        // before the player starts.
        String token = await(syrovik.apiRx().videos().create(clip, map("title", "clip"))).get(0).getMedia().getToken();
        syrovik.prefs().putClientAuthToken("client1");

        syrovik.startPlayer(token);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // startPlayer launches from the application context, so the new-task flag must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        // PlayerActivity hosts its player fragment in android.R.id.content.
        Player player = playerOf(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        // Loading the item needs an API round trip, so the looper is idled up to 500 times, 10 ms
        // apart, until the player has an item.
        for (int i = 0; i < 500 && player.getMediaItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String url = playing(player).toString();
        // The played URL must serve exactly the uploaded bytes, which shows it points at that
        // token's video.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(clip.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void playerActivityPlaysLocalUris() {
        // The file need not exist; only the Uri passed under ARG_PATH is compared.
        Uri clip = Uri.fromFile(new File(app().getCacheDir(), "clip.mp4"));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app(), PlayerActivity.class).putExtra("ARG_PATH", new Uri[]{clip})).setup().get();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(clip, playing(playerOf(fragment)));
    }

    /** The file selector's player: its confirm control hands the file to the selector. */
    public static class Selector extends Fragment implements OnFileSelectedListener {
        /**
         * Set by onFileSelected; null until the confirm control is clicked.
         */
        FileItem selected;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout content = new FrameLayout(inflater.getContext());
            // R.id.content is the container that the nested player fragment is added to.
            content.setId(R.id.content);
            return content;
        }

        @Override
        public void onFileSelected(@NonNull FileItem fileItem) {
            selected = fileItem;
        }
    }

    @Test
    public void confirmControlHandsTheFileToTheSelector() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Selector selector = new Selector();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, selector).commitNow();
        File file = new File(app().getCacheDir(), "picked.mp4");
        VideoPlayerFragment player = VideoPlayerFragment.getInstance(Uri.fromFile(file));
        // The arguments made by getInstance are edited before the fragment is added, so the
        // confirm control shows and knows which file to hand over.
        player.getArguments().putBoolean("ARG_SHOW_CONFIRMATION_ON_PLAYER", true);
        player.getArguments().putSerializable("ARG_FILE_TO_CONFIRM", new FileItem(file));
        // The player is added as a child of the selector, which implements OnFileSelectedListener
        // and receives the file on confirm.
        selector.getChildFragmentManager().beginTransaction().add(R.id.content, player, VideoPlayerFragment.TAG).commitNow();

        assertEquals(Uri.fromFile(file), playing(playerOf(player)));
        View confirm = player.requireView().findViewById(R.id.btn_confirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        assertEquals(file, selector.selected.getFile());
    }

    @Test
    public void subtitleViewShowsTheWordOfThePosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(activity).build();
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(app().getCacheDir(), "clip.mp4"))));
        SubtitleView subtitles = new SubtitleView(activity);
        subtitles.setPlayer(player);
        // Two timed words: Hello from 0 to 900 ms and World from 1000 to 1200 ms.
        subtitles.setSubSource(new Gson().fromJson("{\"items\":[{\"start_time\":0,\"end_time\":900,\"word\":\"Hello\"},"
                + "{\"start_time\":1000,\"end_time\":1200,\"word\":\"World\"}]}", SubtitlesModel.class));
        activity.setContentView(subtitles);

        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        // At position 0 only Hello has started; it is shown lowercased with a trailing space.
        assertEquals("hello ", subtitles.getText().toString());
        player.seekTo(1100);
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        // After seeking to 1100 both words have started, and the text still holds Hello although
        // it ended at 900.
        assertEquals("hello world ", subtitles.getText().toString());
        player.release();
    }

    @Test
    public void eachControllerStyleInflatesItsLayout() {
        // The index is the controller style id; ids 0 and 7 both give the default layout, with 7
        // past the named styles.
        String[] layouts = {"default", "modern", "cube", "space", "minimalist", "elevate", "theatre", "default"};
        for (int id = 0; id < layouts.length; id++) {
            style(new PlayerStyle.Builder().controllerStyle(id).build());
            assertEquals("style " + id, layouts[id], new PlayerHolderView(app()).getPlayer().getTag());
        }
    }

    @Test
    public void aConfigStyleOverridesTheXmlAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The XML asks for the cube layout and a green tint.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.controllerStyle, "cube")
                .addAttribute(R.attr.tintColor, "#FF00FF00")
                .build();

        // the config's default style is set: it wins, even with its "not set" values
        PlayerHolderView styled = new PlayerHolderView(activity, attrs);
        // While a config style is set the XML is ignored: the layout is default and the play
        // button has no tint.
        assertEquals("default", styled.getPlayer().getTag());
        assertNull(((ImageButton) styled.findViewById(R.id.exo_play)).getColorFilter());

        // style(null) clears the config style, and then the attributes apply.
        style(null);
        PlayerHolderView fromXml = new PlayerHolderView(activity, attrs);
        assertEquals("cube", fromXml.getPlayer().getTag());
        assertNotNull(((ImageButton) fromXml.findViewById(R.id.exo_play)).getColorFilter());
    }

    @Test
    public void muteSwitchesTheIconAndTheMediaVolume() {
        // Two distinct drawables are used so the two mute states can be told apart.
        style(new PlayerStyle.Builder().muteOnImageDrawable(R.drawable.ic_flash_off)
                .muteOffImageDrawable(R.drawable.ic_flash_on).build());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is set before the view is built; unmuting must bring it back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        PlayerHolderView view = new PlayerHolderView(app());
        ImageView mute = view.findViewById(R.id.mute);
        // The unmuted view starts with the mute-off image.
        assertEquals(R.drawable.ic_flash_on, shadowOf(mute.getDrawable()).getCreatedFromResId());

        mute.performClick();
        assertEquals(R.drawable.ic_flash_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        // Muting sets the music stream to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        mute.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
        // Unmuting restores the volume held before muting, 7.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private static View overlayOf(PlayerHolderView view) {
        // Half a second of looper time lets the view add its tap overlay, which is its last child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return view.getChildAt(view.getChildCount() - 1);
    }

    @Test
    public void tapsFollowALatePlayerAndFullScreenAndHiddenControlsHold() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerHolderView view = new PlayerHolderView(activity, activity, null);
        activity.setContentView(view);
        View overlay = overlayOf(view);

        // a player set after the tap overlay is followed: a tap while it plays pauses it
        // a renderer that is always ready stands in for the device's decoders
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(activity, (handler, video, audio, text, meta) -> new Renderer[] {
            new NoSampleRenderer() {
                public String getName() { return "ready"; }
                public void render(long positionUs, long elapsedRealtimeUs) { }
            }}).build();
        view.setPlayer(player);
        // 60,000,000 µs of silence is one minute, long enough to still be playing when the overlay
        // is tapped.
        player.setMediaSource(new SilenceMediaSource(60_000_000L));
        player.prepare();
        player.play();
        // Waits up to 500 rounds, each 5 ms of real time and 10 ms of looper time, for playback to
        // start.
        for (int i = 0; i < 500 && !player.isPlaying(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        view.getPlayer().showController();
        overlay.performClick();
        assertFalse(player.getPlayWhenReady());
        player.release();

        // full screen entered a second time hides the system bars again
        View fullScreen = view.findViewById(R.id.exo_fullscreen);
        // Three clicks enter, leave and enter full screen again, so the second entry is the one
        // checked.
        fullScreen.performClick();
        fullScreen.performClick();
        fullScreen.performClick();
        // Both flags are masked together, so the check fails if FORCE_NOT_FULLSCREEN is still set
        // next to FULLSCREEN.
        int both = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, activity.getWindow().getAttributes().flags & both);

        // With hideControls(true), a tap on the overlay must not show the controller.
        style(new PlayerStyle.Builder().hideControls(true).build());
        PlayerHolderView hidden = new PlayerHolderView(activity);
        overlayOf(hidden).performClick();
        assertFalse(hidden.getPlayer().isControllerVisible());
    }
}
