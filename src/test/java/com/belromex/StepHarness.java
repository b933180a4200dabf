package com.belromex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.belromex.nativeService.CounterHistory;
import com.belromex.nativeService.StepCounter;
import com.belromex.nativeService.TaskRemovedNotifier;
import com.belromex.nativeService.UnaryCounter;
import com.facebook.react.ReactInstanceManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/** Plays the device (clock in UTC, step-counter sensor, main looper) and the JS side for the step app. */
public final class StepHarness {
    private final ShadowSensorManager sensors;
    /** The service the system binds for MainActivity's swipe-away listener. */
    public final TaskRemovedNotifier taskRemovedNotifier;

    /**
     * Sets the clock, gives the device a step-counter sensor, starts the step singletons afresh and
     * lets the system bind TaskRemovedNotifier.
     */
    public StepHarness(Context context, String time) throws Exception {
        // Set before the singletons are created, so their first timestamps use this clock.
        SystemClock.setCurrentTimeMillis(at(time));
        newProcess();
        // Cleared on the fresh instances, so saved counters and history from earlier tests do not
        // carry over.
        UnaryCounter.getInstance(context).clearFile(context);
        CounterHistory.getInstance(context).clearHistoryFile(context);
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // Without a step-counter sensor, isSensorAvailable would report false.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        taskRemovedNotifier = Robolectric.buildService(TaskRemovedNotifier.class).create().get();
        // Maps the service to this instance's binder. MainActivity's bind then reaches the object
        // tests call onTaskRemoved on.
        shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(context, TaskRemovedNotifier.class), taskRemovedNotifier.onBind(new Intent()));
    }

    /** Drops the step singletons, as a process that died and starts again has none. */
    public static void newProcess() throws Exception {
        // Each class must keep a static field named "instance"; a rename fails here with
        // NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{StepCounter.class, UnaryCounter.class, CounterHistory.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** "yyyy-MM-dd HH:mm[:ss]" in UTC to epoch millis. */
    public static long at(String time) {
        // Seconds are optional. For example, "2022-12-31 23:46" parses as 2022-12-31T23:46, which
        // gives 1672530360000.
        return LocalDateTime.parse(time.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** The step counter reports its total since boot at the given time. */
    public void reading(int steps, String time) {
        // The clock moves first, so the listener handles the reading at that time.
        SystemClock.setCurrentTimeMillis(at(time));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // The value is the cumulative count since boot, as a float.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{steps}).build());
    }

    /** Runs the main looper until the condition holds (Volley delivers there). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s plus the time spent running the looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the last round, so a condition met in the final idle still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Plays the JS side: awaits NativeModules.StepCounting[method](...args) and gives what JS gets. */
    public static Object js(ReactInstanceManager host, String method, Object... args) throws Exception {
        CompletableFuture<Object> call = host.callNativeMethod("StepCounting", method, args);
        await(call::isDone);
        return call.get();
    }
}
