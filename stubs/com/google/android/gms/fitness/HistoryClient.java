package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the fitness store's HistoryClient (play-services-fitness is not served): reads the
 * recorded data, aggregated into time buckets or as today's total. Fails without sign-in.
 */
public class HistoryClient {
    private final FitnessStore store;
    private final GoogleSignInAccount account;

    HistoryClient(FitnessStore store, GoogleSignInAccount account) {
        this.store = store;
        this.account = account;
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        try {
            FitnessStore.checkAccess(account, request.getAggregatedDataType());
            return Tasks.forResult(store.read(request));
        } catch (ApiException e) {
            return Tasks.forException(e);
        }
    }

    /** From local midnight to now; an empty data set when nothing was recorded. */
    public Task<DataSet> readDailyTotal(DataType dataType) {
        try {
            FitnessStore.checkAccess(account, dataType);
            // Always step totals, whatever type is passed; Google Fit totals the type asked for.
            return Tasks.forResult(store.dailyTotal());
        } catch (ApiException e) {
            return Tasks.forException(e);
        }
    }
}
