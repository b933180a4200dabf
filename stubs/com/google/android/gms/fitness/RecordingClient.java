/*
 * Subscriptions go to the per-application store after the shared scope check, and each task comes
 * back already completed, unlike the library's pending tasks.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * Stand-in for the fitness store's RecordingClient (play-services-fitness is not served): subscribes
 * to data types, whose data the store then records in the background. Fails without sign-in.
 */
public class RecordingClient {
    private final FitnessStore store;
    private final GoogleSignInAccount account;

    RecordingClient(FitnessStore store, GoogleSignInAccount account) {
        this.store = store;
        this.account = account;
    }

    public Task<Void> subscribe(DataType dataType) {
        try {
            FitnessStore.checkAccess(account, dataType);
            store.subscribe(dataType);
            return Tasks.forResult(null);
        } catch (ApiException e) {
            return Tasks.forException(e);
        }
    }

    public Task<List<Subscription>> listSubscriptions(DataType dataType) {
        try {
            FitnessStore.checkAccess(account, dataType);
            return Tasks.forResult(store.subscriptions(dataType));
        } catch (ApiException e) {
            return Tasks.forException(e);
        }
    }
}
