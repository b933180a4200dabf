package com.syrovik.androidsdk.widgets.cameraview;

import androidx.annotation.NonNull;

/**
 * What the SDK keeps about one camera between CameraView's controllers: the controller that opens
 * it records its zoom range, the view reads it to offer pinch zoom.
 */
public class CameraDescriptor {

    private final String id;
    /**
     * One object per camera, changed in place, so readers always see the latest max zoom.
     */
    private final Characteristics characteristics = new Characteristics();

    public CameraDescriptor(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public Characteristics getCharacteristics() {
        return characteristics;
    }

    public static class Characteristics {

        /**
         * Volatile so a value written on one thread is seen by reads on another.
         */
        private volatile float maxZoom;

        public float getMaxZoom() {
            return maxZoom;
        }

        public void setMaxZoom(float maxZoom) {
            this.maxZoom = maxZoom;
        }

        /** Zoom is offered when the camera can magnify beyond its widest view (max zoom above 1). */
        public boolean isZoomEnabled() {
            // Example: a max of 1 means no magnification, so zoom is not offered.
            return maxZoom > 1;
        }
    }
}
