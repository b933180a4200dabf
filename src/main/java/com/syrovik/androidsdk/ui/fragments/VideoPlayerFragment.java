/*
 * Plays a list of video Uris in an ExoPlayer shown inside a PlayerHolderView. The Uris are either
 * resolved from tokens through the API on an IO thread or taken straight from Uri arguments.
 * loadConfigs reads the facade's player config and the arguments. initViews uses that config, so
 * it must run after loadConfigs: it builds the player, with a cache when configured, wires the
 * views and starts load. The Player.Listener callbacks turn state changes into analytics events
 * and IPlayerCallback calls, and the ready and started flags keep the ready and start reports from
 * repeating. A static, synchronized map shares one SimpleCache per folder across all instances.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.syrovik.androidsdk.CacheConfig;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.IPlayerCallback;
import com.syrovik.androidsdk.fileselector.OnFileSelectedListener;
import com.syrovik.androidsdk.fileselector.items.FileItem;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.player.PlayerConfig;
import com.syrovik.androidsdk.widgets.PlayerHolderView;
import com.syrovik.androidsdk.widgets.SubtitleView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Plays the videos of the {@code ARG_TOKEN} tokens, or the {@code ARG_PATH} Uris, in a
 * PlayerHolderView styled by the facade's PlayerConfig. Playback events go to the config's
 * callback and to analytics. With {@code ARG_SHOW_CONFIRMATION_ON_PLAYER} a confirm control hands
 * {@code ARG_FILE_TO_CONFIRM} to the parent fragment's OnFileSelectedListener.
 */
public class VideoPlayerFragment extends BaseActionFragment<IPlayerCallback> implements Player.Listener {

    public static final String TAG = VideoPlayerFragment.class.getSimpleName();

    /**
     * Argument keys: ARG_TOKEN holds a String[] and ARG_PATH a Parcelable[] of Uri, read back in
     * loadConfigs.
     */
    private static final String ARG_TOKEN = "ARG_TOKEN";
    private static final String ARG_PATH = "ARG_PATH";
    private static final String ARG_SHOW_CONFIRMATION_ON_PLAYER = "ARG_SHOW_CONFIRMATION_ON_PLAYER";
    private static final String ARG_FILE_TO_CONFIRM = "ARG_FILE_TO_CONFIRM";

    /**
     * ExoPlayer allows one SimpleCache per folder at a time, so they are kept per folder.
     */
    private static final Map<File, SimpleCache> caches = new HashMap<>();

    /**
     * Set in loadConfigs; initViews, dataSourceFactory and the listener methods read it directly,
     * while getCallback guards against it still being null.
     */
    private PlayerConfig config;
    /**
     * load checks tokens first, so when both arrays are present the paths are ignored.
     */
    @Nullable
    private String[] tokens;
    @Nullable
    private Parcelable[] paths;
    private boolean showConfirmation;
    @Nullable
    private FileItem fileToConfirm;

    private PlayerHolderView playerHolderView;
    private SimpleExoPlayer player;
    /**
     * Pending token-to-URL request; it stays null for paths, and onDestroyView disposes it so
     * setMedia is not called after the player is released.
     */
    @Nullable
    private Disposable loading;
    /**
     * Set on the first STATE_READY and never cleared, so readyToPlay fires once per fragment even
     * when buffering later returns the player to ready.
     */
    private boolean ready;
    /**
     * Cleared at STATE_ENDED, so replaying after the end reports a fresh start event.
     */
    private boolean started;

    /**
     * Plays the videos of the tokens, one after the other.
     */
    @NonNull
    public static VideoPlayerFragment getInstance(@NonNull String[] tokens) {
        Bundle args = new Bundle();
        // Stored in the arguments bundle, which Android keeps when the fragment is recreated.
        args.putStringArray(ARG_TOKEN, tokens);
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Plays a local file.
     */
    @NonNull
    public static VideoPlayerFragment getInstance(@NonNull Uri uri) {
        Bundle args = new Bundle();
        // Wrapped in a one-element array so load treats a single file like a playlist.
        args.putParcelableArray(ARG_PATH, new Uri[]{uri});
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_player;
    }

    @Nullable
    @Override
    protected IPlayerCallback getCallback() {
        // Null until loadConfigs has set config, which is why every caller checks the result.
        return config != null ? config.getCallback() : null;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[0];
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.player_permission_rationale;
    }

    @Override
    protected void loadConfigs(@Nullable Bundle savedInstanceState) {
        config = syrovik.getPlayerConfig();
        // Missing arguments fall back to an empty bundle, so every field reads as null or false
        // and load logs that there is nothing to play.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        tokens = args.getStringArray(ARG_TOKEN);
        paths = args.getParcelableArray(ARG_PATH);
        showConfirmation = args.getBoolean(ARG_SHOW_CONFIRMATION_ON_PLAYER);
        // A missing key gives null; a non-FileItem value under this key throws ClassCastException.
        fileToConfirm = (FileItem) args.getSerializable(ARG_FILE_TO_CONFIRM);
    }

    @Override
    protected void initViews() {
        // dataSourceFactory is called only here, so whether the player caches is decided once,
        // when it is built.
        player = new SimpleExoPlayer.Builder(requireContext())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory()))
                .build();
        // Removed again in onDestroyView before the player is released.
        player.addListener(this);

        playerHolderView = root.findViewById(R.id.phv_player);
        playerHolderView.setActivity(activity);
        playerHolderView.setPlayer(player);
        if (config.isMuted()) {
            playerHolderView.switchMute();
        }

        if (config.getShouldShowSubtitles()) {
            SubtitleView subtitleView = root.findViewById(R.id.tv_subtitles);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setPlayer(player);
        }

        // When confirmation is off, the button keeps the visibility set in the layout and gets no
        // click handler.
        View confirm = root.findViewById(R.id.btn_confirm);
        if (showConfirmation) {
            confirm.setVisibility(View.VISIBLE);
            confirm.setOnClickListener(v -> confirm());
        }

        // Runs last because, for local Uris, setMedia is called synchronously and needs the player
        // to exist.
        load();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent on every view creation, including recreation after a configuration change.
        syrovik.analyticsManager().addEmbeddingPlayerLoadedEvent();
    }

    @Override
    protected void onPermissionsGranted() {
        playerHolderView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        playerHolderView.onPause();
    }

    @Override
    public void onDestroyView() {
        // Null when paths were played or there was nothing to load.
        if (loading != null) {
            loading.dispose();
        }
        player.removeListener(this);
        player.release();
        super.onDestroyView();
    }

    /**
     * Tokens are resolved one at a time by concatMapSingle, so the URLs keep token order: tokens
     * {a, b} give [url(a), url(b)]. A single failed request ends the whole load in onError, and no
     * media is set.
     */
    private void load() {
        if (tokens != null) {
            // The URL is signed with the session, which may be fetched first: off the main thread.
            loading = Observable.fromArray(tokens)
                    .concatMapSingle(token -> syrovik.apiRx().videos().getVideoUrl(token))
                    .map(Uri::parse)
                    .toList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setMedia, this::onError);
        } else if (paths != null) {
            // The cast holds for arrays built by getInstance(Uri).
            List<Uri> uris = new ArrayList<>();
            for (Parcelable path : paths) {
                uris.add((Uri) path);
            }
            setMedia(uris);
        } else {
            // Nothing is played and the callback is not told.
            ZLog.e("Neither tokens nor paths to play.");
        }
    }

    /**
     * With preload the media is prepared at once; otherwise the controller's play button
     * prepares it.
     */
    private void setMedia(@NonNull List<Uri> uris) {
        // Replaces the whole playlist in a single call; the Uri order is the playback order.
        List<MediaItem> items = new ArrayList<>();
        for (Uri uri : uris) {
            items.add(MediaItem.fromUri(uri));
        }
        player.setMediaItems(items);
        // Without prepare, the player stays idle, so readyToPlay waits until playback is
        // requested.
        if (config.getShouldPreload()) {
            player.prepare();
        }
    }

    /**
     * Shared by token load failures and ExoPlayer playback errors.
     */
    private void onError(@NonNull Throwable throwable) {
        ZLog.e(throwable, "player");
        if (getCallback() != null) {
            getCallback().error(throwable);
        }
    }

    private void confirm() {
        // The click does nothing unless a file was passed and the parent fragment implements
        // OnFileSelectedListener.
        Fragment parent = getParentFragment();
        if (fileToConfirm != null && parent instanceof OnFileSelectedListener) {
            ((OnFileSelectedListener) parent).onFileSelected(fileToConfirm);
        }
    }

    @NonNull
    private DataSource.Factory dataSourceFactory() {
        DataSource.Factory upstream = new DefaultDataSourceFactory(requireContext());
        // Caching needs both the flag and a CacheConfig; otherwise media is read straight from
        // upstream.
        if (!config.isCachingEnabled() || config.getCacheConfig() == null) {
            return upstream;
        }
        return new CacheDataSource.Factory()
                .setCache(getCache(requireContext(), config.getCacheConfig()))
                .setUpstreamDataSourceFactory(upstream);
    }

    /**
     * A "player" folder of the cache root: SimpleCache deletes the files it does not know.
     */
    @NonNull
    private static synchronized SimpleCache getCache(@NonNull Context context, @NonNull CacheConfig cacheConfig) {
        // Two configs with the same root share one SimpleCache, and the evictor keeps the max size
        // of whichever config created it first.
        File folder = new File(cacheConfig.getCacheRoot(), "player");
        SimpleCache cache = caches.get(folder);
        if (cache == null) {
            // Created once per folder and kept in the static map for the life of the process; the
            // synchronized method stops two fragments from opening the same folder at the same
            // time.
            cache = new SimpleCache(folder, new LeastRecentlyUsedCacheEvictor(cacheConfig.getMaxSize()),
                    new ExoDatabaseProvider(context.getApplicationContext()));
            caches.put(folder, cache);
        }
        return cache;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY && !ready) {
            ready = true;
            if (getCallback() != null) {
                getCallback().readyToPlay();
            }
        } else if (state == Player.STATE_ENDED) {
            // The end event and ended() are sent each time the playlist reaches its end.
            started = false;
            syrovik.analyticsManager().addPlayerEndEvent();
            if (getCallback() != null) {
                getCallback().ended();
            }
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Every change to playing sends a playing event, but the start event only after creation
        // or an end. For example, play, pause, play sends start, playing, pause, playing.
        if (isPlaying) {
            if (!started) {
                started = true;
                syrovik.analyticsManager().addPlayerStartEvent();
            }
            syrovik.analyticsManager().addPlayerPlayingEvent();
            if (getCallback() != null) {
                getCallback().playing();
            }
        } else if (player.getPlaybackState() == Player.STATE_READY && !player.getPlayWhenReady()) {
            syrovik.analyticsManager().addPlayerPauseEvent();
            if (getCallback() != null) {
                getCallback().paused();
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                        @NonNull Player.PositionInfo newPosition, int reason) {
        // Only explicit seeks are reported; automatic moves to the next item are ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            syrovik.analyticsManager().addPlayerSeekEvent();
            if (getCallback() != null) {
                getCallback().seek(newPosition.positionMs);
            }
        }
    }

    @Override
    public void onPlayerError(@NonNull ExoPlaybackException error) {
        onError(error);
    }
}
