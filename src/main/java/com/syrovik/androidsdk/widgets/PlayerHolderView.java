/*
 * Wraps an ExoPlayer PlayerView in a frame whose inner layout is picked from a controller style
 * number, then binds the inflated child views and styles them. Every constructor ends in
 * applyAttributes, which inflates the layout and calls bindViews, then addTouchOverlay, then
 * applies colors and icons. Values from XML attributes are replaced by the app-wide PlayerStyle
 * when one exists. Player state events update the playing flag, which the transparent touch
 * overlay reads to choose between pause and play. The fullscreen and mute methods each flip a
 * flag, so each call reverses the previous one.
 */
package com.syrovik.androidsdk.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.ui.theming.PlayerStyle;

public class PlayerHolderView extends FrameLayout implements AnalyticsListener {

    private PlayerView playerView;
    private ImageView muteButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private DefaultTimeBar timeBar;
    private TextView positionView;
    private TextView dividerView;
    private TextView durationView;
    private View controlView;
    private ImageButton fullscreenButton;
    /**
     * May be null; switchFullScreen then skips the orientation, theme and window-flag changes and
     * only alters the view itself.
     */
    private Activity activity;
    private boolean fullScreen;
    private boolean playing;
    private boolean muted;
    /**
     * Music stream volume read just before muting, written back by the next switchMute call.
     */
    private int savedVolume;
    /**
     * Both icon fields are set only when controls are shown and the layout has a mute button;
     * otherwise they stay 0.
     */
    private int unmuteIconRes;
    private int muteIconRes;

    public PlayerHolderView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * The activity is stored before applyAttributes runs, so it is already set when the views are
     * built.
     */
    public PlayerHolderView(Context context, Activity activity, AttributeSet attrs) {
        super(context, attrs);
        this.activity = activity;
        applyAttributes(context,attrs);
    }

    public PlayerHolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerHolderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context,attrs);
    }

    public PlayerHolderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context,attrs);
    }

    private void addTouchOverlay() {
        // Deferred 500 ms so the control view has been laid out, since its height is 0 before
        // layout. setPlayer attaches the analytics listener too, so a player set later is followed.
        new Handler().postDelayed(() -> {
            // This covers a player set on the PlayerView before the delay ran out; the cast
            // assumes that player is a SimpleExoPlayer.
            if(playerView.getPlayer() != null) {
                ((SimpleExoPlayer) playerView.getPlayer()).addAnalyticsListener(PlayerHolderView.this);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            final int doubleMargin = getResources().getDimensionPixelSize(R.dimen.double_margin);

            // The bottom margin leaves the control bar uncovered so its own buttons still get
            // touches; with a 120 px control view and a 32 px double_margin, the overlay stops 152
            // px above the bottom edge.
            params.bottomMargin = controlView.getHeight() + doubleMargin;
            Button touchOverlay = new Button(getContext());
            touchOverlay.setLayoutParams(params);
            touchOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            // Clicking the existing play or pause button runs that button's own handlers instead
            // of driving the player directly; a tap while the controller is hidden only shows it.
            touchOverlay.setOnClickListener(v -> {
                if (playerView.isControllerVisible()) {
                        if (playing) {
                            if (pauseButton != null) pauseButton.performClick();
                        } else if (playButton != null) {
                            playButton.performClick();
                        }
                } else {
                    playerView.showController();
                }
            });
            addView(touchOverlay);
        }, 500);
    }

    /**
     * Returns the PlayerView widget, not the Player inside it.
     */
    public PlayerView getPlayer() {
        return playerView;
    }

    public void onPause() {
        playerView.getPlayer().setPlayWhenReady(false);
    }

    /**
     * ENDED sets playing to false, READY with playWhenReady sets it to true, and any state without
     * playWhenReady sets it to false; BUFFERING or IDLE with playWhenReady leave the flag as it
     * was.
     */
    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
        // stop playing when reached end
        if (playbackState == Player.STATE_ENDED) {
            playing = false;
        } else if (playbackState == Player.STATE_READY && playWhenReady) {
            // started playing
            playing = true;
        } else if (!playWhenReady) {
            playing = false;
        }
    }

    public void onResume() {
        playerView.getPlayer().setPlayWhenReady(true);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The listener is removed from the old player before the swap so its events stop updating
     * playing; only SimpleExoPlayer takes an analytics listener, so other players are attached
     * without one.
     */
    public void setPlayer(@Nullable Player player) {
        if (playerView.getPlayer() instanceof SimpleExoPlayer) {
            ((SimpleExoPlayer) playerView.getPlayer()).removeAnalyticsListener(this);
        }
        playerView.setPlayer(player);
        if (player instanceof SimpleExoPlayer) {
            ((SimpleExoPlayer) player).addAnalyticsListener(this);
        }
    }

    /**
     * On entry, a surface wider than it is tall asks the activity for landscape, and any other
     * surface keeps its orientation and switches to fixed-height resizing; on exit, portrait is
     * requested only if the surface is wider than it is tall at that moment.
     */
    public void switchFullScreen() {
        if (!fullScreen) {
            fullscreenButton.setImageResource(R.drawable.exo_icon_fullscreen_exit);
            if (playerView.getVideoSurfaceView().getWidth() > playerView.getVideoSurfaceView().getHeight()) {
                if (activity != null) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
            }
            if (activity != null) {
                activity.setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                // With this mask one call sets FLAG_FULLSCREEN and clears
                // FLAG_FORCE_NOT_FULLSCREEN.
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
            playerView.hideController();
        } else {
            if (activity != null) {
                if (playerView.getVideoSurfaceView().getWidth() > playerView.getVideoSurfaceView().getHeight()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                activity.setTheme(android.R.style.Theme);
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // This is the reverse of the entry call: force-not-fullscreen is added, fullscreen
                // is cleared, and a relayout of the decor view is requested.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().getDecorView().requestLayout();
            }
            fullscreenButton.setImageResource(R.drawable.exo_icon_fullscreen_enter);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            playerView.showController();
        }
        // The flag flips only after the branch has run, so each branch tests the state from before
        // this call.
        fullScreen = !fullScreen;
    }

    /**
     * This changes the device's music stream volume, not only this player's. Flags of 0 mean no
     * system volume UI is shown.
     */
    public void switchMute() {
        AudioManager audioManager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
        if (!muted) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            muteButton.setImageResource(muteIconRes);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            muteButton.setImageResource(unmuteIconRes);
        }
        muted = !muted;

    }



    /**
     * Optional views are null-checked where they are used. The fullscreen button gets its listener
     * with no check, so the inflated layout must contain exo_fullscreen.
     */
    private void bindViews() {
        playerView = findViewById(R.id.player_view);
        muteButton = findViewById(R.id.mute);
        positionView = findViewById(R.id.exo_position);
        dividerView = findViewById(R.id.tv_text_divider);
        durationView = findViewById(R.id.exo_duration);
        playButton = findViewById(R.id.exo_play);
        pauseButton = findViewById(R.id.exo_pause);
        timeBar = findViewById(R.id.exo_progress);
        controlView = findViewById(R.id.control_view);

        fullscreenButton = findViewById(R.id.exo_fullscreen);
        fullscreenButton.setOnClickListener((v) -> switchFullScreen());
        if (muteButton != null) {
            muteButton.setOnClickListener(v -> switchMute());
        }
    }

    private void applyAttributes(Context context,AttributeSet attributeSet) {

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,R.styleable.PlayerHolderView);

        // A default of -1 matches no case below, so a view with no controllerStyle attribute gets
        // player_default.
        int styleId = typedArray.getInt(R.styleable.PlayerHolderView_controllerStyle, -1);

        Syrovik syrovik = Syrovik.getInstance(context);
        PlayerStyle style = syrovik.getPlayerConfig().getStyle();
        // A global style always wins over the XML attribute.
        if (style != null){
            styleId = style.getControllerStyle();
        }

        int contentResource;
        // Style numbers 1 to 6 choose the named layouts; any other value gets the default layout.
        switch (styleId){
            case 1:
                contentResource = R.layout.player_modern;
                break;
            case 2:
                contentResource = R.layout.player_cube;
                break;
            case 3:
                contentResource = R.layout.player_space;
                break;
            case 4:
                contentResource = R.layout.player_minimalist;
                break;
            case 5:
                contentResource = R.layout.player_elevate;
                break;
            case 6:
                contentResource = R.layout.player_theatre;
                break;
            default:
                contentResource = R.layout.player_default;
        }

        // The order matters: the views must be inflated before bindViews looks them up, and bound
        // before addTouchOverlay and the styling below use them.
        inflate(getContext(), contentResource, this);
        bindViews();
        addTouchOverlay();

        // For every color and drawable read here, 0 means unset, and the view keeps the layout's
        // own look.
        int tintColor = typedArray.getColor(R.styleable.PlayerHolderView_tintColor, 0);
        int muteOffId = typedArray.getResourceId(R.styleable.PlayerHolderView_muteOffImageDrawable, 0);
        int muteOnId = typedArray.getResourceId(R.styleable.PlayerHolderView_muteOnImageDrawable, 0);
        int unplayedColor = typedArray.getColor(R.styleable.PlayerHolderView_unplayedColor, 0);
        int playedColor = typedArray.getColor(R.styleable.PlayerHolderView_playedColor, 0);
        int textColor = typedArray.getColor(R.styleable.PlayerHolderView_textColor, 0);
        int bufferedColor = typedArray.getColor(R.styleable.PlayerHolderView_bufferedColor, 0);
        boolean hidePlayerControls = typedArray.getBoolean(R.styleable.PlayerHolderView_hidePlayerControls, false);

        // When a style exists, all these values come from it, and any value of 0 in the style
        // falls back to the layout defaults.
        if (style != null) {
            hidePlayerControls = style.isHideControls();
            tintColor = style.getTintColor();
            muteOffId = style.getMuteOffImageDrawable();
            muteOnId = style.getMuteOnImageDrawable() ;
            bufferedColor = style.getBufferedColor();
            unplayedColor = style.getUnplayedColor();
            playedColor = style.getPlayedColor();
            textColor = style.getTextColor();
        }

        // Hiding the controls turns the controller off and fits the video; none of the styling
        // below is applied.
        if(hidePlayerControls){
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            playerView.setUseController(false);
        }else {

            if (muteButton != null) {

                // A drawable id of 0 falls back to the built-in unmute and mute icons.
                unmuteIconRes = muteOffId != 0 ? muteOffId : R.drawable.ic_unmute;
                muteIconRes = muteOnId != 0 ? muteOnId : R.drawable.ic_mute;

                muteButton.setImageResource(unmuteIconRes);
                if (tintColor != 0) {
                    muteButton.setColorFilter(tintColor);
                }
            }

            if (bufferedColor != 0) timeBar.setBufferedColor(bufferedColor);
            if (unplayedColor != 0) timeBar.setUnplayedColor(unplayedColor);
            if (playedColor != 0) timeBar.setPlayedColor(playedColor);
            if (textColor != 0) {
                positionView.setTextColor(textColor);
                if (dividerView != null) {
                    dividerView.setTextColor(textColor);
                }
                durationView.setTextColor(textColor);
            }
            if (pauseButton != null) {
                if (tintColor != 0) pauseButton.setColorFilter(tintColor);
            }
            if (playButton != null) {
                if (tintColor != 0) playButton.setColorFilter(tintColor);
            }

            // Bring time bar to front
            timeBar.bringToFront();
        }
        // The array is recycled only after every attribute has been read from it.
        typedArray.recycle();
    }
}
