/*
 * Stand-in for com.pedro.encoder.input.video.Frame of the pedro encoder library (not served by Maven
 * Central): one camera preview frame on its way to the encoder.
 */
package com.pedro.encoder.input.video;

public class Frame {

    private final byte[] buffer;
    private final int orientation;
    private final int format;

    /**
     * @param orientation clockwise degrees the frame must turn to stand upright (0, 90, 180, 270)
     * @param flip        true for a mirrored (front camera) frame; the encoder takes frames as they are
     * @param format      an {@link android.graphics.ImageFormat}, NV21 for Camera1 frames
     */
    public Frame(byte[] buffer, int orientation, boolean flip, int format) {
        this.buffer = buffer;
        this.orientation = orientation;
        this.format = format;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getFormat() {
        return format;
    }
}
