/*
 * A FloatingActionButton whose setEnabled also sets the view's alpha.
 */
package com.syrovik.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button that fades while it is disabled.
 */
public class EnablingFab extends FloatingActionButton {

    private static final float DISABLED_ALPHA = 0.4f;

    public EnablingFab(@NonNull Context context) {
        super(context);
    }

    public EnablingFab(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EnablingFab(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha is rewritten on every setEnabled call, replacing any alpha set elsewhere; until
        // the first call, the button keeps its inflated alpha even when it starts disabled.
        setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }
}
