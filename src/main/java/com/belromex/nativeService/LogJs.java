/*
 * Sends native log events to JavaScript: the optional list is read as key/value pairs into a JSON
 * object, event and level are added, and the JSON text is emitted as the nativeLogJs device event.
 * Errors are caught and written to logcat, so the method does not throw to its caller.
 */
package com.belromex.nativeService;

import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class LogJs {
	public static final String Info = "INFO";
	public static final String Warn = "WARN";
	public static final String Error = "ERROR";

	// @param level Info | Warn | Error
	public static void send(ReactApplicationContext reactContext, String event, @Nullable List remainingArgs, @Nullable String level) {
		try {
			if (remainingArgs == null) {
				remainingArgs = new LinkedList();
			}

			JSONObject payload = new JSONObject();

			// Consumes the list two items at a time and leaves the caller's list empty; callers
			// wrap Arrays.asList in a LinkedList because a fixed-size list would make remove
			// throw. Example: ["requestCode", 1006, "resultCode", -1] gives
			// {"requestCode":1006,"resultCode":-1}; an odd-length list throws on get(1) and emits
			// nothing.
			while (remainingArgs.size() > 0) {
				String key = (String)remainingArgs.get(0);
				payload.put(key, remainingArgs.get(1));
				remainingArgs.remove(0);
				remainingArgs.remove(0);
			}

			if (level == null) {
				level = Info;
			}

			// Put after the pairs, so a pair keyed event or level is overwritten.
			payload.put("event", event);
			payload.put("level", level);

			if (reactContext != null) {
				reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("nativeLogJs", payload.toString());
			}
		} catch (Exception err) {
			Log.e("stepsync", "error in LogJs:" + err.toString());
		}
	}
}
