/*
 * Turns device motion into display rotation changes. Each sensor reading from the
 * OrientationEventListener rereads the display's rotation, maps it to degrees and passes it
 * through dispatch() only when it differs from the last value sent. enable() supplies the display
 * and reports its rotation at once. disable() stops the listener and drops the display.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.annotation.Nullable;

/**
 * Watches the device turn and reports the display's rotation in degrees (0, 90, 180 or 270) each
 * time it changes, and once when enabled.
 */
abstract class OrientationHelper {

    /**
     * Maps the Surface.ROTATION_* constants to degrees; a key not in the map reads as 0.
     */
    private static final SparseIntArray DEGREES = new SparseIntArray();

    static {
        DEGREES.put(Surface.ROTATION_0, 0);
        DEGREES.put(Surface.ROTATION_90, 90);
        DEGREES.put(Surface.ROTATION_180, 180);
        DEGREES.put(Surface.ROTATION_270, 270);
    }

    private final OrientationEventListener listener;
    @Nullable
    private Display display;
    private int lastKnownDisplayOrientation = 0;

    OrientationHelper(Context context) {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The raw device angle itself is never used, only the display's rotation. With no
                // display, before enable() or after disable(), readings are dropped.
                if (orientation == ORIENTATION_UNKNOWN || display == null) {
                    return;
                }
                int degrees = DEGREES.get(display.getRotation());
                if (degrees != lastKnownDisplayOrientation) {
                    dispatch(degrees);
                }
            }
        };
    }

    void enable(@Nullable Display display) {
        this.display = display;
        listener.enable();
        if (display != null) {
            dispatch(DEGREES.get(display.getRotation()));
        }
    }

    void disable() {
        listener.disable();
        display = null;
    }

    int getLastKnownDisplayOrientation() {
        return lastKnownDisplayOrientation;
    }

    private void dispatch(int degrees) {
        lastKnownDisplayOrientation = degrees;
        onDisplayOrientationChanged(degrees);
    }

    /**
     * @param displayOrientation the display's rotation: 0, 90, 180 or 270
     */
    public abstract void onDisplayOrientationChanged(int displayOrientation);
}
