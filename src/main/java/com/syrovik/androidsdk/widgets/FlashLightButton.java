/*
 * An image button that steps through flash modes. MODES and ICONS are parallel arrays read at
 * index. The constructor shows the first icon, and each click advances index cyclically, swaps the
 * icon and reports the new mode to the listener. The button holds no camera reference, so the
 * listener must apply the mode.
 */
package com.syrovik.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.widgets.cameraview.CameraView;

/**
 * Cycles the camera flash mode on each click (auto, off, on) and shows the mode's icon.
 */
public class FlashLightButton extends AppCompatImageView {

    // auto is CameraView's default
    private static final int[] MODES = {CameraView.FLASH_AUTO, CameraView.FLASH_OFF, CameraView.FLASH_ON};
    /**
     * Must keep the same length and order as MODES, or the icons no longer match the reported
     * modes.
     */
    private static final int[] ICONS = {R.drawable.ic_flash_auto, R.drawable.ic_flash_off, R.drawable.ic_flash_on};

    /**
     * Starts at 0, auto, matching the icon set in the constructor.
     */
    private int index;
    @Nullable
    private OnStateChangeListener listener;

    public FlashLightButton(@NonNull Context context) {
        this(context, null);
    }

    public FlashLightButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlashLightButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(ICONS[index]);
        setOnClickListener(v -> {
            // Wraps from 2 back to 0: auto, off, on, auto.
            index = (index + 1) % MODES.length;
            setImageResource(ICONS[index]);
            // Clicks made before a listener is set still advance the mode but report nothing.
            if (listener != null) {
                listener.onStateChanged(this, MODES[index]);
            }
        });
    }

    public void setOnStateChangeListener(@Nullable OnStateChangeListener listener) {
        this.listener = listener;
    }

    public interface OnStateChangeListener {
        /**
         * @param flashMode the new mode, one of CameraView's FLASH_ constants
         */
        void onStateChanged(@NonNull FlashLightButton button, int flashMode);
    }
}
