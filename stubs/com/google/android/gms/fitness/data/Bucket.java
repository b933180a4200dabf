package com.google.android.gms.fitness.data;

import java.util.List;

/** Stand-in for the fitness store's Bucket (play-services-fitness is not served): the aggregated data of one time slice. */
public final class Bucket {
    private final List<DataSet> dataSets;

    public Bucket(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
