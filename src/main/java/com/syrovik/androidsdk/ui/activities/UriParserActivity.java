/*
 * Turns a VIEW intent's URI into an SDK action. The authority selects playing or recording. The
 * first query parameter's name selects the media kind, and its value is the token. The "app"
 * parameter sets the app token, and every remaining parameter becomes an extra argument on the
 * matching config.
 */
package com.syrovik.androidsdk.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.log.ZLog;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class UriParserActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null && getIntent() != null) {
			Intent intent = getIntent();
			if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
				Uri uri = intent.getData();
				// LinkedHashSet keeps the query's parameter order, so the first name below is the
				// first parameter in the URI. For example, authority play with query
				// v=abc&app=xyz&lang=en gives key "v", video token "abc", app token "xyz" and
				// extra args {lang=en}.
				Set<String> argNames = new LinkedHashSet<>(uri.getQueryParameterNames());

				String type = uri.getAuthority();

				String key = argNames.isEmpty() ? "" : argNames.iterator().next();
				String videoToken = uri.getQueryParameter(key);
				String appToken = uri.getQueryParameter("app");
				// The app token is set before the type is checked, and it is set even when the URI
				// has no app parameter.
				Syrovik.getInstance(this).setAppToken(appToken);

				// Removing the token key and "app" keeps them out of the extra args map.
				argNames.remove(key);
				argNames.remove("app");

				HashMap<String, String> args = new HashMap<>();
				for (String arg : argNames) {
					args.put(arg, uri.getQueryParameter(arg));
				}

				if ("play".equalsIgnoreCase(type)) {
					if (!TextUtils.isEmpty(videoToken)) {
						Syrovik.getInstance(this).getPlayerConfig().setExtraArgs(args);

						if ("i".equalsIgnoreCase(key)) {
							// PICTURE
						} else if ("v".equalsIgnoreCase(key)) {
							// VIDEO
							Syrovik.getInstance(this).startPlayer(videoToken);
						} else if ("a".equalsIgnoreCase(key)) {
							// AUDIO
						}
					} else {
						ZLog.e("Not enough args in the intent to launch the player.");
						finish();
					}
				} else if ("record".equalsIgnoreCase(type)) {
					// Unlike play, record needs no token, and its extra args are set even when the
					// key matches no recorder kind.
					Syrovik.getInstance(this).getRecorderConfig().setExtraArgs(args);
					if ("i".equalsIgnoreCase(key)) {
						// PICTURE
					} else if ("v".equalsIgnoreCase(key)) {
						// VIDEO
						Syrovik.getInstance(this).startCameraRecorder();
					} else if ("a".equalsIgnoreCase(key)) {
						// AUDIO
					} else if ("s".equalsIgnoreCase(key)) {
						// SCREEN
						Syrovik.getInstance(this).startScreenRecorder(null);
					}
				}
			}
		}
	}
}
