package com.syrovik.androidsdk.widgets.cameraview;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * The view a controller shows its camera frames in. It tells the controller through
 * {@link PreviewCallback} when its surface comes and goes.
 */
abstract class CameraPreview {

    /**
     * Called by the preview subclass as its surface is made, resized or destroyed.
     */
    interface PreviewCallback {
        void onSurfaceChanged();

        void onSurfaceDestroyed();
    }

    /**
     * A single listener; setting a new one replaces the old. Dispatching is skipped until one is
     * set.
     */
    private PreviewCallback callback;
    private int width;
    private int height;

    void setCallback(PreviewCallback callback) {
        this.callback = callback;
    }

    /** The surface the camera draws into; null until {@link #isReady()}. */
    @Nullable
    abstract Surface getSurface();

    abstract View getView();

    /** The class handed to StreamConfigurationMap.getOutputSizes for this preview's surface. */
    abstract Class<?> getOutputFormat();

    abstract void setDisplayOrientation(int displayOrientation);

    abstract boolean isReady();

    /** The texture the camera draws into, where the preview has one. */
    @Nullable
    SurfaceTexture getSurfaceTexture() {
        return null;
    }

    /** The size of the camera's frames. */
    void setBufferSize(int width, int height) {
    }

    /** The size the frames are shown at. */
    void setDisplaySize(int width, int height) {
    }

    /** Makes the camera's surface where the preview owns it; called before each session. */
    void prepareSurface() {
    }

    /** Lets go of what prepareSurface made. */
    void release() {
    }

    protected void dispatchSurfaceChanged() {
        if (callback != null) {
            callback.onSurfaceChanged();
        }
    }

    protected void dispatchSurfaceDestroyed() {
        if (callback != null) {
            callback.onSurfaceDestroyed();
        }
    }

    /**
     * Only stored; both sides read 0 until set.
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
