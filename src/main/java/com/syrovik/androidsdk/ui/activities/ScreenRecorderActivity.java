/*
 * Hosts the screen recorder fragment, attached with the intent's extras on a fresh start. Each
 * later intent delivered to the running activity is forwarded to that fragment when it is a
 * BaseFragment.
 */
package com.syrovik.androidsdk.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.ui.fragments.BaseFragment;
import com.syrovik.androidsdk.ui.fragments.ScreenRecorderFragment;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorderActivity extends BaseActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			attachFragmentWithActivityArgs(new ScreenRecorderFragment());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the fragment in the platform content container is checked, not one in the layout's
		// own content view.
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof BaseFragment) {
			((BaseFragment) fragment).onNewIntent(intent);
		}
	}
}
