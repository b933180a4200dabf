/*
 * The built request copies only the output data type, bucket length and time range. build requires
 * an aggregated source but then drops it.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the fitness store's DataReadRequest (play-services-fitness is not served): one
 * source's data aggregated into time buckets over a time range.
 */
public final class DataReadRequest {
    private final DataType aggregatedDataType;
    private final long bucketMillis;
    private final long startMillis;
    private final long endMillis;

    private DataReadRequest(Builder builder) {
        aggregatedDataType = builder.aggregatedDataType;
        bucketMillis = builder.bucketMillis;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    public DataType getAggregatedDataType() {
        return aggregatedDataType;
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private DataSource aggregatedDataSource;
        private DataType aggregatedDataType;
        private long bucketMillis;
        private long startMillis;
        private long endMillis;

        public Builder aggregate(DataSource dataSource, DataType outputDataType) {
            aggregatedDataSource = dataSource;
            aggregatedDataType = outputDataType;
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            if (duration <= 0) {
                throw new IllegalArgumentException("Must specify a valid minimum duration for a bucket: " + duration);
            }
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        /** The store here is the device's own: there is no server to ask as well. */
        public Builder enableServerQueries() {
            // In the library, this call also adds server data to the read.
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            if (aggregatedDataSource == null || bucketMillis == 0) {
                throw new IllegalStateException("Must aggregate a data source into time buckets");
            }
            if (startMillis <= 0 || endMillis <= startMillis) {
                throw new IllegalStateException("Invalid time range: " + startMillis + " to " + endMillis);
            }
            return new DataReadRequest(this);
        }
    }
}
