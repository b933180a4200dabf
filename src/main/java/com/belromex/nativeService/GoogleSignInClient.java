/*
 * Wraps Google Sign-In for the Fitness scopes. isSignedIn asks whether the account from
 * GoogleSignInHelper already holds the permissions in the FitnessOptions built for the same
 * heart-rate flag. requestPermissions launches the consent screen under request code 1005, whose
 * result GoogleFitStepCounting.onActivityResult handles.
 */
package com.belromex.nativeService;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessOptions;

public class GoogleSignInClient {
  public static final int ACTIVITY_RESULT_CODE_GOOGLE_SIGN_IN = 1005;

  public static boolean isSignedIn(ReactApplicationContext reactContext, Boolean shouldAddHeartRate) {
    GoogleSignInAccount signInAccount = GoogleSignInHelper.getGoogleSignInAccount(reactContext, shouldAddHeartRate);
    FitnessOptions fitnessOptions = FitnessOptionsFactory.buildFitnessOptions(shouldAddHeartRate, reactContext);

    return GoogleSignIn.hasPermissions(signInAccount, fitnessOptions);
  }

  public static void requestPermissions(Activity activity, ReactApplicationContext reactContext, Boolean shouldAddHeartRate) {
    GoogleSignIn.requestPermissions(
      activity, // your activity
      ACTIVITY_RESULT_CODE_GOOGLE_SIGN_IN,
      GoogleSignInHelper.getGoogleSignInAccount(reactContext, shouldAddHeartRate),
      FitnessOptionsFactory.buildFitnessOptions(shouldAddHeartRate, reactContext)
    );
  }
}
