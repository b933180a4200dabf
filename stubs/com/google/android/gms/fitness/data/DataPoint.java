package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the fitness store's DataPoint (play-services-fitness is not served): a value over a
 * time interval, with the data source it was first recorded from.
 */
public final class DataPoint {
    private final DataSource originalDataSource;
    private final long startMillis;
    private final long endMillis;
    private final Field field;
    private final Value value;

    public DataPoint(DataSource originalDataSource, long startMillis, long endMillis, Field field, Value value) {
        this.originalDataSource = originalDataSource;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.field = field;
        this.value = value;
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /** Throws when the point's data type has no such field. */
    public Value getValue(Field field) {
        if (field != this.field) {
            throw new IllegalArgumentException(field.getName() + " not a field of " + originalDataSource.getDataType().getName());
        }
        return value;
    }
}
