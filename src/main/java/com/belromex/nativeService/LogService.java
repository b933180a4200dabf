/*
 * Two Log overloads forward the message and Severity to writeLog, the one without a JSON payload
 * passing null for it.
 */
package com.belromex.nativeService;

import android.content.Context;

import org.json.JSONObject;

public class LogService {
	public static final String TAG = "stepsync";

	public static void Log(Context context, String message, Severity severity) {
		writeLog(context, message, severity, null);
	}

	public static void Log(Context context, String message, Severity severity, JSONObject json) {
		writeLog(context, message, severity, json);
	}

	// currently a no-op
	private static void writeLog(Context context, String message, Severity severity, JSONObject json) {
	}
}
