/*
 * Base for the SDK's activities, which show one fragment at a time in the window's content
 * container. A fragment is put there by replacing whatever is already attached, optionally after
 * the launch intent's extras are copied into its arguments. The back key is first offered to the
 * shown fragment when that fragment is a BaseFragment.
 */
package com.syrovik.androidsdk.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.ui.fragments.BaseFragment;

public abstract class BaseActivity extends AppCompatActivity {

	protected void attachFragment(@NonNull Fragment fragment) {
		attachFragment(android.R.id.content, fragment);
	}

	protected void attachFragmentWithActivityArgs(@NonNull Fragment fragment) {
		attachFragmentWithActivityArgs(android.R.id.content, fragment);
	}

	@Nullable
	protected Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Override
	public void onBackPressed() {
		// Looks in the platform content container first, then falls back to the layout's own
		// content view.
		Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = getSupportFragmentManager().findFragmentById(R.id.content);
		}
		// A BaseFragment that returns false consumes the back press; any other fragment, or no
		// fragment, gets default handling.
		if (fragment instanceof BaseFragment) {
			if (((BaseFragment) fragment).onBackPressed()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	protected void attachFragment(@IdRes int id, @NonNull Fragment fragment) {
		// commit() runs later on the main thread, so getCurrentFragment may not return this
		// fragment right after the call.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(id, fragment)
				.commit();
	}

	protected void attachFragmentWithActivityArgs(@IdRes int id, @NonNull Fragment fragment) {
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			// Intent extras overwrite any arguments the fragment already had under the same keys.
			args.putAll(intent.getExtras());
		}
		fragment.setArguments(args);
		attachFragment(id, fragment);
	}
}
