/*
 * Builds the Google Fit options used to resolve the account: read access to raw step-count deltas
 * and to their aggregated form.
 */
package com.belromex.nativeService;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;

class FitnessOptionsFactory {

    public static FitnessOptions buildFitnessOptions(Boolean shouldAddHeartRate, ReactApplicationContext context){
        // Both step types get read-only access, and no write access is requested anywhere here.
        final int DATA_POINT_STEPS_ACCESS = FitnessOptions.ACCESS_READ;
        final int DATA_AND_DATA_AGGREGATE_STEPS_ACCESS = FitnessOptions.ACCESS_READ;

        FitnessOptions.Builder builder = FitnessOptions.builder();

        builder
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, DATA_POINT_STEPS_ACCESS)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, DATA_AND_DATA_AGGREGATE_STEPS_ACCESS);

        if(shouldAddHeartRate){
            // No additional data types are requested for this flag.
        }
        return builder.build();
    }
}
