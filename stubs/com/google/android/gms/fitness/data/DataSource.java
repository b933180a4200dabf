/*
 * The builder's only check is the data type. The source type defaults to raw, and the other fields
 * may stay null, in which case the stream identifier leaves them out.
 */
package com.google.android.gms.fitness.data;

import androidx.annotation.Nullable;

/** Stand-in for the fitness store's DataSource (play-services-fitness is not served): where a stream of data comes from. */
public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final DataType dataType;
    private final int type;
    private final String streamName;
    private final String appPackageName;
    private final Device device;

    private DataSource(Builder builder) {
        dataType = builder.dataType;
        type = builder.type;
        streamName = builder.streamName;
        appPackageName = builder.appPackageName;
        device = builder.device;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    @Nullable
    public Device getDevice() {
        return device;
    }

    /** e.g. raw:com.google.step_count.delta:com.google.android.gms:Google:Pixel:step_counter */
    public String getStreamIdentifier() {
        return (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName()
                + (appPackageName == null ? "" : ":" + appPackageName)
                + (device == null ? "" : ":" + device.getManufacturer() + ":" + device.getModel())
                + (streamName == null ? "" : ":" + streamName);
    }

    public static final class Builder {
        private DataType dataType;
        private int type = TYPE_RAW;
        private String streamName;
        private String appPackageName;
        private Device device;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            return new DataSource(this);
        }
    }
}
