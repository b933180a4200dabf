/*
 * Resolves a JS promise with a one-key map, isHasPermission, that holds the BODY_SENSORS result
 * from HeartRateIsGranted for the current activity, with HeartRateIsHasPermission given as the
 * origin for its error log.
 */
package com.belromex.nativeService;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

public class HeartRateIsHasPermission {
	public static void run(ReactApplicationContext reactContext, Promise promise) {
		try {
			Activity activity = reactContext.getCurrentActivity();

			Boolean isHasPermission = HeartRateIsGranted.run(activity, reactContext, "HeartRateIsHasPermission");
			WritableMap permissionStatus = Arguments.createMap();

			permissionStatus.putBoolean("isHasPermission", isHasPermission);
			
			promise.resolve(permissionStatus);
			} catch (Exception err) {
				Log.e("stepsync", "ActivityRecogition isHasPermission");
				Log.e("stepsync", err.toString());
		}
	}
}
