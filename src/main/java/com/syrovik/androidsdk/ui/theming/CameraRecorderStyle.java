package com.syrovik.androidsdk.ui.theming;

/**
 * Look of the camera recorder screen, set through {@code RecorderConfig}.
 */
public class CameraRecorderStyle {

    private boolean hideControls;

    /**
     * True when the recorder controls are hidden.
     */
    public boolean isHideControls() {
        return hideControls;
    }

    public static class Builder {
        /**
         * build returns this same instance, so builder calls after build still change that style.
         */
        private final CameraRecorderStyle style = new CameraRecorderStyle();

        public Builder hideControls(boolean hideControls) {
            style.hideControls = hideControls;
            return this;
        }

        public CameraRecorderStyle build() {
            return style;
        }
    }
}
