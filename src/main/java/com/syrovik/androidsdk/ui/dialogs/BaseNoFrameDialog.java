/*
 * Makes each subclass dialog frameless, keeping its current theme, and stops back presses and
 * outside touches from cancelling it.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public abstract class BaseNoFrameDialog extends BaseDialog {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
		setCancelable(false);
	}
}
