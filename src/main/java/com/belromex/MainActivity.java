package com.belromex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belromex.nativeService.ActivityRecogition;
import com.belromex.nativeService.HeartRateIsGranted;
import com.belromex.nativeService.RecordingApi;
import com.belromex.nativeService.StepCounter;
import com.belromex.nativeService.TaskRemovedNotifier;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The step app's activity, hosting its JS. GoogleFitStepCounting parks its promises here until the
 * sign-in and permission results come back.
 */
public class MainActivity extends ReactActivity {
    /**
     * Set and read by GoogleFitStepCounting. Each promise below is taken out of its field and the
     * field cleared before it is resolved, so a second result for the same request finds null and
     * resolves nothing.
     */
    public ReactApplicationContext mReactContext;
    public Promise mGoogleApiClientConnectPromise;
    public Promise mRequestGoogleSignInPromise;
    public Promise mRequestStepsPermissionPromise;

    @Override
    protected List<ReactPackage> getPackages() {
        return Collections.singletonList(new StepCountingPackage());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a swipe-away from the recent apps saves the counters, pending sensor steps included
        final Context app = getApplicationContext();
        TaskRemovedNotifier.setOnTaskRemoveListener(app, rootIntent -> StepCounter.getInstance(app).saveCountersToFile(true));
    }

    /**
     * Request code 1008 answers requestStepsPermission (ACTIVITY_RECOGNITION) and
     * heartRateRequestPermission (BODY_SENSORS): the promise parked for it gets whether it was granted.
     * A connect parked for ACTIVITY_RECOGNITION after sign-in subscribes on a grant and resolves with null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes belong to other callers. An empty result (an interrupted request)
        // resolves nothing and leaves every parked promise in place.
        if (requestCode != ActivityRecogition.ACTIVITY_RECOGNITION_REQUEST_CODE || permissions.length == 0) {
            return;
        }
        // A missing or denied first result counts as not granted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // A BODY_SENSORS answer resolves whatever sits in the connect slot with the grant.
        if (Manifest.permission.BODY_SENSORS.equals(permissions[0])) {
            Promise promise = mGoogleApiClientConnectPromise;
            mGoogleApiClientConnectPromise = null;
            if (promise != null) {
                promise.resolve(granted);
            }
        } else {
            // Any other first permission answers the steps request. A connect parked behind it is
            // also resolved, always with null, and subscribes only on a grant.
            Promise promise = mRequestStepsPermissionPromise;
            mRequestStepsPermissionPromise = null;
            if (promise != null) {
                promise.resolve(granted);
            }
            Promise connect = mGoogleApiClientConnectPromise;
            mGoogleApiClientConnectPromise = null;
            if (connect != null) {
                if (granted) {
                    RecordingApi.subscribe(mReactContext, HeartRateIsGranted.run(this, mReactContext, "onRequestPermissionsResult"));
                }
                connect.resolve(null);
            }
        }
    }
}
