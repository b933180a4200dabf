/*
 * Hosts the camera recorder: on a fresh start it attaches a CameraRecorderFragment whose arguments
 * become exactly the intent's extras, replacing any it had rather than merging with them.
 */
package com.syrovik.androidsdk.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.ui.fragments.CameraRecorderFragment;

public class CameraRecorderActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			Fragment fragment = new CameraRecorderFragment();
			fragment.setArguments(getIntent().getExtras());
			attachFragment(fragment);
		}
	}
}
