package com.syrovik.androidsdk.fileselector.filter;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.syrovik.androidsdk.R;

import java.io.Serializable;

/**
 * The three constants are shared, mutable instances, so a change to reversed on one is seen
 * everywhere. Equality is identity.
 */
public class FilterType implements Serializable {

    public static final FilterType RECENT = new FilterType(R.string.fs_filter_date);
    public static final FilterType NAME = new FilterType(R.string.fs_filter_name);
    public static final FilterType SIZE = new FilterType(R.string.fs_filter_size);

    @StringRes
    private int nameRes;
    private boolean reversed;

    FilterType(@StringRes int nameRes) {
        this.nameRes = nameRes;
    }

    @DrawableRes
    public int getIconRes() {
        // Reversed shows an up arrow; the default state shows a down arrow.
        return reversed ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down;
    }

    public int getNameRes() {
        return nameRes;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void reset(){
        setReversed(false);
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * A copy restored from saved state (after the process was recreated) stands for the constant
     * it was saved from, so identity checks still find it; the saved direction is kept.
     */
    private Object readResolve() {
        final FilterType constant = nameRes == NAME.nameRes ? NAME : nameRes == SIZE.nameRes ? SIZE : RECENT;
        constant.reversed = reversed;
        return constant;
    }
}
