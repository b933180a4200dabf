/*
 * Holds player look values written through the nested Builder, which fills a single instance and
 * returns it from build. The unset markers are -1 for controllerStyle, 0 for colours and
 * drawables, and false for hideControls. build returns the same object each time, so calling a
 * setter after build changes a style that has already been handed out.
 */
package com.syrovik.androidsdk.ui.theming;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

/**
 * Look of the player, set through {@code PlayerConfig}. A set style overrides the XML attributes
 * of {@code PlayerHolderView}; a 0 colour or drawable and the -1 controller style mean "not set".
 */
public class PlayerStyle {

    /**
     * Kept at -1 until set; the getter's mapping sends -1 to the default style.
     */
    private int controllerStyle = -1;
    private boolean hideControls;
    /**
     * A colour of 0, fully transparent black, cannot be chosen, since 0 reads as not set.
     */
    @ColorInt
    private int tintColor;
    @ColorInt
    private int bufferedColor;
    @ColorInt
    private int unplayedColor;
    @ColorInt
    private int playedColor;
    @ColorInt
    private int textColor;
    /**
     * 0 is never a valid resource id, so it is a natural "not set" value for both icons.
     */
    @DrawableRes
    private int muteOffImageDrawable;
    @DrawableRes
    private int muteOnImageDrawable;

    /**
     * 1 modern, 2 cube, 3 space, 4 minimalist, 5 elevate, 6 theatre; anything else the default.
     */
    public int getControllerStyle() {
        return controllerStyle;
    }

    public boolean isHideControls() {
        return hideControls;
    }

    @ColorInt
    public int getTintColor() {
        return tintColor;
    }

    @ColorInt
    public int getBufferedColor() {
        return bufferedColor;
    }

    @ColorInt
    public int getUnplayedColor() {
        return unplayedColor;
    }

    @ColorInt
    public int getPlayedColor() {
        return playedColor;
    }

    @ColorInt
    public int getTextColor() {
        return textColor;
    }

    /**
     * Icon shown while the sound is on.
     */
    @DrawableRes
    public int getMuteOffImageDrawable() {
        return muteOffImageDrawable;
    }

    /**
     * Icon shown while the sound is muted.
     */
    @DrawableRes
    public int getMuteOnImageDrawable() {
        return muteOnImageDrawable;
    }

    public static class Builder {
        /**
         * The one instance that every setter writes and that build returns.
         */
        private final PlayerStyle style = new PlayerStyle();

        /**
         * No range check: values outside 1 to 6 are stored as given and read as the default style.
         */
        public Builder controllerStyle(int controllerStyle) {
            style.controllerStyle = controllerStyle;
            return this;
        }

        public Builder hideControls(boolean hideControls) {
            style.hideControls = hideControls;
            return this;
        }

        public Builder tintColor(@ColorInt int color) {
            style.tintColor = color;
            return this;
        }

        public Builder bufferedColor(@ColorInt int color) {
            style.bufferedColor = color;
            return this;
        }

        public Builder unplayedColor(@ColorInt int color) {
            style.unplayedColor = color;
            return this;
        }

        public Builder playedColor(@ColorInt int color) {
            style.playedColor = color;
            return this;
        }

        public Builder textColor(@ColorInt int color) {
            style.textColor = color;
            return this;
        }

        public Builder muteOffImageDrawable(@DrawableRes int resId) {
            style.muteOffImageDrawable = resId;
            return this;
        }

        public Builder muteOnImageDrawable(@DrawableRes int resId) {
            style.muteOnImageDrawable = resId;
            return this;
        }

        /**
         * No copy is made, so the builder and the returned style stay linked.
         */
        public PlayerStyle build() {
            return style;
        }
    }
}
