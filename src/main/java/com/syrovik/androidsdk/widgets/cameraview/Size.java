/*
 * Immutable pixel width and height with an aspect ratio, either computed from the sides or given;
 * one zero side is allowed when a ratio is supplied or defaulted. Equality and hashing use only
 * width and height, while ordering uses area.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import androidx.annotation.NonNull;

/**
 * Immutable class for describing width and height dimensions in pixels.
 */
public class Size implements Comparable<Size> {

    private final int width;
    private final int height;
    private final AspectRatio aspectRatio;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
        // Both sides zero is rejected; a single zero side falls back to
        // SyrovikCameraUtils.DEFAULT_ASPECT_RATIO.
        if (width == 0 && height == 0) {
            throw new IllegalArgumentException("The width and height can't be zero without aspect ratio.");
        } else if (width == 0 || height == 0) {
            aspectRatio = SyrovikCameraUtils.DEFAULT_ASPECT_RATIO;
        } else {
            aspectRatio = AspectRatio.of(width, height);
        }
    }

    /**
     * The given ratio is checked only when both sides are non-zero and it is non-null: Size(0,
     * 720, r) keeps r as given, while Size(1920, 1080, r) throws unless r equals
     * AspectRatio.of(1920, 1080).
     */
    public Size(int width, int height, AspectRatio aspectRatio) {
        this.width = width;
        this.height = height;
        this.aspectRatio = aspectRatio;
        if (width != 0 && height != 0 && aspectRatio != null) {
            if (! aspectRatio.equals(AspectRatio.of(width, height))) {
                throw new IllegalArgumentException("The aspect ratio doesn't fit width and height.");
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof Size) {
            Size size = (Size) obj;
            // The aspect ratio takes no part in equality.
            return width == size.width && height == size.height;
        }
        return false;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int compareTo(@NonNull Size another) {
        // Orders by pixel area: 1920x1080 against 1280x720 gives 2073600 - 921600 = 1152000, a
        // positive result.
        return width * height - another.width * another.height;
    }

}
