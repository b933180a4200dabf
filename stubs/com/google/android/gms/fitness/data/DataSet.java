package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

/** Stand-in for the fitness store's DataSet (play-services-fitness is not served): the data points of one source. */
public final class DataSet {
    private final List<DataPoint> dataPoints;

    public DataSet(List<DataPoint> dataPoints) {
        this.dataPoints = Collections.unmodifiableList(dataPoints);
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }
}
