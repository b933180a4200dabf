/*
 * Resolves the Google account for the step-reading fitness options through
 * GoogleSignIn.getAccountForExtension, and FitnessHistoryClientFactory passes that account to the
 * Google Fit history client.
 */
package com.belromex.nativeService;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

class GoogleSignInHelper {
    public static GoogleSignInAccount getGoogleSignInAccount(ReactApplicationContext context, Boolean shouldAddHeartRate) {
        return GoogleSignIn.getAccountForExtension(
                context,
                FitnessOptionsFactory.buildFitnessOptions(shouldAddHeartRate, context)
        );
    }
}
