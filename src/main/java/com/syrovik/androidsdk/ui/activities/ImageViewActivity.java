/*
 * Hosts the image viewer: only on a fresh start, it attaches an ImageViewFragment with the
 * launching intent's extras merged into its arguments.
 */
package com.syrovik.androidsdk.ui.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.syrovik.androidsdk.ui.fragments.ImageViewFragment;

public class ImageViewActivity extends BaseActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			attachFragmentWithActivityArgs(new ImageViewFragment());
		}
	}
}
