package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.pedro.rtplibrary.view.LightOpenGlView;

/**
 * A preview on a {@link LightOpenGlView}, added to the parent it is made for: the camera draws into
 * the view's texture, which the view shows and, while streaming, hands to the encoder. Ready while
 * the view's surface exists and the texture is made.
 */
class SurfaceViewPreview extends CameraPreview {

    private final LightOpenGlView glView;
    /**
     * Set in surfaceChanged, not surfaceCreated, so the preview is ready only once a size is
     * known.
     */
    private boolean surfaceAlive;

    SurfaceViewPreview(Context context, ViewGroup parent) {
        glView = new LightOpenGlView(context);
        parent.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        glView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                // surfaceChanged follows creation with the first size and repeats on every resize.
                surfaceAlive = true;
                setSize(width, height);
                dispatchSurfaceChanged();
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                surfaceAlive = false;
                // A 0 x 0 size marks the surface as gone.
                setSize(0, 0);
                dispatchSurfaceDestroyed();
            }
        });
    }

    @Override
    Surface getSurface() {
        return glView.getSurface();
    }

    @Override
    SurfaceTexture getSurfaceTexture() {
        return glView.getSurfaceTexture();
    }

    @Override
    View getView() {
        return glView;
    }

    @Override
    Class<?> getOutputFormat() {
        return SurfaceTexture.class;
    }

    @Override
    void prepareSurface() {
        glView.start();
    }

    @Override
    void setBufferSize(int width, int height) {
        SurfaceTexture texture = glView.getSurfaceTexture();
        if (texture != null) {
            // The texture may not exist yet. The encoder size is still set.
            texture.setDefaultBufferSize(width, height);
        }
        // The encoder gets the same size as the camera buffers.
        glView.setEncoderSize(width, height);
    }

    /** The system turns a SurfaceView's content with the display; nothing to do here. */
    @Override
    void setDisplayOrientation(int displayOrientation) {
    }

    @Override
    void release() {
        glView.stop();
    }

    @Override
    boolean isReady() {
        // Both are needed: the holder's surface alive and the view's surface present.
        return surfaceAlive && glView.getSurface() != null;
    }
}
