/*
 * Checks and creates Google Fit Recording API subscriptions for the account from
 * GoogleSignInHelper, whose lookup follows the heart-rate flag. isSubscribed lists subscriptions
 * synchronously and reports true only if each wanted data type has at least one. subscribe starts
 * the step-count subscription asynchronously and only logs how it ends.
 */
package com.belromex.nativeService;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecordingApi {

  /**
   * Both listing tasks start before either is awaited, so they run side by side; each await may
   * block up to 30 seconds and throws on the main thread. A timeout or any failure returns false.
   * Example: flag true with two step subscriptions and no heart-rate one returns false.
   */
  public static boolean isSubscribed(ReactApplicationContext reactContext, Boolean shouldAddHeartRate) {
    try {
      Task<List<Subscription>> listSubscriptionsTaskSteps = Fitness.getRecordingClient(
        reactContext, GoogleSignInHelper.getGoogleSignInAccount(reactContext, shouldAddHeartRate)
      ).listSubscriptions(DataType.TYPE_STEP_COUNT_DELTA);

      Task<List<Subscription>> listSubscriptionsTaskHeartRate = null;
      
      if (shouldAddHeartRate) {
        listSubscriptionsTaskHeartRate = Fitness.getRecordingClient(
          reactContext, GoogleSignInHelper.getGoogleSignInAccount(reactContext, shouldAddHeartRate)
        ).listSubscriptions(DataType.TYPE_HEART_RATE_BPM);
      }
      
      List<Subscription> subscriptionsSteps = Tasks.await(listSubscriptionsTaskSteps, 30, TimeUnit.SECONDS);
      List<Subscription> subscriptionsHeartRate = null;
      
      if (shouldAddHeartRate) {
        subscriptionsHeartRate = Tasks.await(listSubscriptionsTaskHeartRate, 30, TimeUnit.SECONDS);
      }
      
      if (shouldAddHeartRate) {
        return subscriptionsSteps.size() > 0 && subscriptionsHeartRate.size() > 0;
      } else {
        return subscriptionsSteps.size() > 0;
      }
    } catch (Exception err) {
      Log.e("stepsync", "error when checking if subscribed to recording API");
      Log.e("stepsync", err.toString());

      return false;  
    }
  }

  /**
   * Returns at once; the success or failure listener runs later and only logs, so callers can
   * neither wait on nor see the result. The data type subscribed is steps whatever the flag is.
   */
  public static void subscribe(ReactApplicationContext reactContext, Boolean shouldAddHeartRate) {
    // A null context returns without subscribing or logging.
    if (reactContext == null) {
      return;
    }
    
    Fitness.getRecordingClient(
      reactContext, GoogleSignInHelper.getGoogleSignInAccount(reactContext, shouldAddHeartRate)
    ).subscribe(DataType.TYPE_STEP_COUNT_DELTA).addOnSuccessListener(new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
          Log.i("stepsync", "registerToRecordingApi success");
      }
    }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
          Log.i("stepsync", "registerToRecordingApi error");
          Log.i("stepsync", e.toString());
      }
    });
  }
}
