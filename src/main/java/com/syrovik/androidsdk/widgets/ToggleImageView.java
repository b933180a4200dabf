/*
 * An image view that implements Checkable. A click toggles the checked flag; setChecked refreshes
 * the drawable state and notifies the listener only when the value actually changes.
 * onCreateDrawableState adds state_checked so a selector drawable can show it.
 */
package com.syrovik.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that a click checks or unchecks; a selector drawable can show the checked state.
 */
public class ToggleImageView extends AppCompatImageView implements Checkable {

    /**
     * A single-entry state set that is merged in while the view is checked.
     */
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean checked;
    @Nullable
    private OnCheckedChangeListener listener;

    public ToggleImageView(@NonNull Context context) {
        super(context);
    }

    public ToggleImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        // Toggled before super, so an OnClickListener already sees the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Does nothing when the value is unchanged, so repeated setChecked calls send no duplicate
        // callbacks.
        if (this.checked != checked) {
            this.checked = checked;
            // Makes the view rebuild its state through onCreateDrawableState, so the drawable
            // switches.
            refreshDrawableState();
            if (listener != null) {
                listener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot, which mergeDrawableStates needs for state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }

    public void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(@NonNull ToggleImageView view, boolean isChecked);
    }
}
