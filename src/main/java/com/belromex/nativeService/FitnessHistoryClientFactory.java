/*
 * Creates a Google Fit HistoryClient for the current activity, using the account that
 * GoogleSignInHelper resolves for the step-reading options.
 */
package com.belromex.nativeService;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;

class FitnessHistoryClientFactory {

    public static HistoryClient getHistoryClient(ReactApplicationContext context, Boolean shouldAddHeartRate){
        return Fitness.getHistoryClient(
                context.getCurrentActivity(),
                GoogleSignInHelper.getGoogleSignInAccount(context, shouldAddHeartRate)
        );
    }
}
