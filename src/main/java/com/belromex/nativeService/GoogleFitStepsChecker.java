/*
 * Decides whether steps can come from Google Fit: the user must be signed in, activity-recognition
 * permission must be granted and the recording subscription must be active.
 */
package com.belromex.nativeService;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;

class GoogleFitStepsChecker{


    public static boolean canGetStepsFromGoogleFit(ReactApplicationContext context, Activity currentActivity, Boolean shouldAddHeartRate) {
        // All three checks run before the log call, so each result is logged even when an earlier
        // one is false.
        boolean isSignedIn = GoogleSignInClient.isSignedIn(context, shouldAddHeartRate);
        boolean isActivityRecogition = ActivityRecogition.isHasPermission(currentActivity);
        boolean isSubscribed = RecordingApi.isSubscribed(context, shouldAddHeartRate);
        LogJs.send(
                context,
                "isCanGetStepsFromGoogleFit",
                new LinkedList<Serializable>(Arrays.asList(
                        "isSignedIn",
                        isSignedIn,
                        "isActivityRecogition",
                        isActivityRecogition,
                        "isSubscribed",
                        isSubscribed)),
                null
        );
        return isSignedIn && isActivityRecogition && isSubscribed;
    }
}
