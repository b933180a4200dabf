/*
 * Starts the video player from intent extras. A string-array ARG_TOKEN extra builds the fragment
 * through VideoPlayerFragment.getInstance; otherwise the parcelable-array ARG_PATH extra becomes
 * its argument. In both cases all intent extras are then merged into the fragment's arguments and
 * the fragment is attached. A null fragment logs an error and finishes the activity.
 */
package com.syrovik.androidsdk.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;

public class PlayerActivity extends BaseActivity {

	private void mergeIntentArgsAndAttach(@NonNull Fragment fragment, Intent intent) {
		Bundle args = new Bundle();

		if (fragment.getArguments() != null) {
			args.putAll(fragment.getArguments());
		}

		if (intent.getExtras() != null) {
			// Intent extras are copied last, so they win over existing arguments that use the same
			// key.
			args.putAll(intent.getExtras());
		}
		fragment.setArguments(args);

		attachFragment(fragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null && getIntent() != null) {
			Intent intent = getIntent();
			Fragment fragment;
			if (intent.getStringArrayExtra("ARG_TOKEN") != null) {
				fragment = VideoPlayerFragment.getInstance(intent.getStringArrayExtra("ARG_TOKEN"));
			} else {
				fragment = new VideoPlayerFragment();
				Bundle args = new Bundle();
				args.putParcelableArray("ARG_PATH", intent.getParcelableArrayExtra("ARG_PATH"));
				fragment.setArguments(args);
			}
			if (fragment != null) {
				mergeIntentArgsAndAttach(fragment, intent);
			} else {
				ZLog.e("Not enough args in the intent to launch the player.");
				finish();
			}
		}
	}
}
