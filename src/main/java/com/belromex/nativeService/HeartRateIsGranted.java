/*
 * Reports whether BODY_SENSORS is granted to the given activity; any exception from the check is
 * sent to the JS log with calledFrom as its origin and counted as not granted.
 */
package com.belromex.nativeService;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.LinkedList;

public class HeartRateIsGranted {
	public static Boolean run(Activity activity, ReactApplicationContext reactContext, String calledFrom) {
		try {
			return ContextCompat.checkSelfPermission(activity, Manifest.permission.BODY_SENSORS)
				== PackageManager.PERMISSION_GRANTED;
		} catch (Exception err) {
			LogJs.send(reactContext, "activity issue in HeartRateIsGranted", new LinkedList(Arrays.asList("origin", calledFrom, "errorMessage", err.toString())), null);
			return Boolean.FALSE;
		}
	}
}
