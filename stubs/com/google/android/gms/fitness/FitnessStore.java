/*
 * A process-wide, in-memory replacement for Google Fit's own storage, with one store per
 * application context held in a weak map. Recorded deltas live only as long as that store, unlike
 * the library, whose history outlives the app. Clients check scopes first and then call these
 * synchronized methods.
 */
package com.google.android.gms.fitness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's fitness store behind the clients (play-services-fitness is not served),
 * one per application. It keeps the subscribed data types; while step deltas are subscribed it
 * listens to the step-counter sensor and records each rise over the previous reading (the first is
 * the baseline, a smaller reading a reset) as a step-delta data point from the previous reading's
 * time to this one's. Reads sum the deltas that end in each bucket.
 */
final class FitnessStore implements SensorEventListener {
    private static final Map<Context, FitnessStore> STORES = new WeakHashMap<>();

    private final Context context;
    private final DataSource stepCounterSource;
    private final Set<DataType> subscribed = new LinkedHashSet<>();
    private final List<DataPoint> stepDeltas = new ArrayList<>();
    private int lastSteps = -1;
    private long lastReadingTime;

    private FitnessStore(Context context) {
        this.context = context;
        stepCounterSource = new DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_RAW)
                .setStreamName("step_counter")
                .setAppPackageName("com.google.android.gms")
                .setDevice(new Device(Build.MANUFACTURER, Build.MODEL))
                .build();
    }

    static synchronized FitnessStore of(Context context) {
        Context application = context.getApplicationContext();
        FitnessStore store = STORES.get(application);
        if (store == null) {
            store = new FitnessStore(application);
            STORES.put(application, store);
        }
        return store;
    }

    /** Sign-in must have granted the data type's read or write scope. */
    static void checkAccess(GoogleSignInAccount account, DataType dataType) throws ApiException {
        if (!GoogleSignIn.hasPermissions(account, FitnessOptions.scopeFor(dataType, FitnessOptions.ACCESS_READ))
                && !GoogleSignIn.hasPermissions(account, FitnessOptions.scopeFor(dataType, FitnessOptions.ACCESS_WRITE))) {
            throw new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "no fitness scope for " + dataType.getName()));
        }
    }

    synchronized void subscribe(DataType dataType) {
        if (subscribed.add(dataType) && dataType == DataType.TYPE_STEP_COUNT_DELTA) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (stepCounter != null) {
                sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    synchronized List<Subscription> subscriptions(DataType dataType) {
        return subscribed.contains(dataType)
                ? Collections.singletonList(new Subscription()) : Collections.<Subscription>emptyList();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        int steps = (int) event.values[0];
        long now = System.currentTimeMillis();
        if (lastSteps >= 0 && steps != lastSteps) {
            // For example, readings of 100, 130 and 5 give this: 100 is the baseline, 130 records
            // 30, and 5, being below 130, counts as a reset and records 5.
            int delta = steps > lastSteps ? steps - lastSteps : steps;
            stepDeltas.add(new DataPoint(stepCounterSource, lastReadingTime, now, Field.FIELD_STEPS,
                    new Value(Field.FORMAT_INT32, delta)));
        }
        lastSteps = steps;
        lastReadingTime = now;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    synchronized DataReadResponse read(DataReadRequest request) {
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long size = request.getBucketDuration(TimeUnit.MILLISECONDS);
        List<Bucket> buckets = new ArrayList<>();
        for (long from = request.getStartTime(TimeUnit.MILLISECONDS); from < end; from += size) {
            long to = Math.min(from + size, end);
            buckets.add(new Bucket(Collections.singletonList(total(from, to))));
        }
        return new DataReadResponse(buckets);
    }

    synchronized DataSet dailyTotal() {
        long now = System.currentTimeMillis();
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Using now + 1 lets the half-open range include a delta that ended in this very
        // millisecond.
        return total(midnight.getTimeInMillis(), now + 1);
    }

    /** The steps recorded in [from, to) as one data point, or no point when there are none. */
    private DataSet total(long from, long to) {
        int steps = 0;
        for (DataPoint delta : stepDeltas) {
            long at = delta.getEndTime(TimeUnit.MILLISECONDS);
            if (at >= from && at < to) {
                steps += delta.getValue(Field.FIELD_STEPS).asInt();
            }
        }
        List<DataPoint> points = steps == 0 ? Collections.<DataPoint>emptyList()
                : Collections.singletonList(new DataPoint(stepCounterSource, from, to, Field.FIELD_STEPS, new Value(Field.FORMAT_INT32, steps)));
        return new DataSet(points);
    }
}
