/*
 * Shows the camera preview in a TextureView and keeps its transform matched to the display's
 * rotation. The listener's callbacks store the view size through setSize(), rebuild the transform
 * from that size and the stored displayOrientation, then notify CameraPreview's listeners through
 * dispatchSurfaceChanged() or dispatchSurfaceDestroyed(). setDisplayOrientation() rebuilds the
 * same transform when the rotation changes.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * A TextureView preview, added to the parent it is made for. Ready while the view has its texture.
 */
class TextureViewPreview extends CameraPreview {

    private final TextureView textureView;
    private int displayOrientation;

    TextureViewPreview(Context context, ViewGroup parent) {
        textureView = new TextureView(context);
        parent.addView(textureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // The size is stored first because configureTransform() reads it back through
                // getWidth() and getHeight().
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                setSize(0, 0);
                dispatchSurfaceDestroyed();
                // Returning true lets the TextureView release the SurfaceTexture itself once this
                // returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }

    @Override
    Surface getSurface() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // A new Surface wraps the texture on each call; the result is null until the texture
        // exists.
        return texture != null ? new Surface(texture) : null;
    }

    @Override
    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    @Override
    View getView() {
        return textureView;
    }

    @Override
    Class<?> getOutputFormat() {
        return SurfaceTexture.class;
    }

    @Override
    void setBufferSize(int width, int height) {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // Before the texture exists the buffer size cannot be set, so the call is skipped.
        if (texture != null) {
            texture.setDefaultBufferSize(width, height);
        }
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        configureTransform();
    }

    @Override
    boolean isReady() {
        return textureView.getSurfaceTexture() != null;
    }

    /**
     * With the display turned by 90 or 270 degrees the frames are turned back and their sides
     * swapped to fill the view; at 180 they are only turned.
     */
    private void configureTransform() {
        int width = getWidth();
        int height = getHeight();
        Matrix matrix = new Matrix();
        // Example: a 1080x1920 view at 90 degrees is turned by -90 about its centre, which lays
        // the content out 1920 wide by 1080 tall. It is then scaled by 1080/1920 across and
        // 1920/1080 down to fill the view again.
        if (width > 0 && height > 0 && displayOrientation % 180 == 90) {
            matrix.setRotate(-displayOrientation, width / 2f, height / 2f);
            matrix.postScale((float) width / height, (float) height / width, width / 2f, height / 2f);
        } else if (displayOrientation == 180) {
            matrix.setRotate(180, width / 2f, height / 2f);
        }
        // At 0 degrees, or at 90 or 270 before the size is known, the matrix stays identity and
        // clears any earlier transform.
        textureView.setTransform(matrix);
    }
}
