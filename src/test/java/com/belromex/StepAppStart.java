/*
 * Runs the step app end to end under Robolectric as one scripted session that prints each call and
 * result instead of asserting anything. It points AppQueue at a local StepHistoryServer through a
 * system property, builds a StepHarness to drive the clock and sensor, launches MainActivity, and
 * then alternates calls into the StepCounting native module with sensor readings. The helpers js,
 * reading and posted wrap StepHarness so every step is logged, and posted blocks until the server
 * holds a given number of histories and the app's history is empty. The second half walks the
 * fitness-store connection through sign-in and permission, then reads daily and interval steps.
 * The server and the origin property are released in finally even when a step throws.
 */
package com.belromex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belromex.httpReq.AppQueue;
import com.belromex.nativeService.StepCounter;
import com.belromex.stubs.SignInServiceStandIn;
import com.belromex.stubs.StepHistoryServer;
import com.facebook.react.ReactInstanceManager;
import com.google.android.gms.common.api.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * The step app's start (README): launches MainActivity under Robolectric with the React Native host
 * stand-in, plays a short JS side against the step-history server and fitness store stand-ins and
 * prints what came back.
 * Its name keeps it out of the test suite: mvn -B -q test -Dtest=StepAppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.belromex.nativeService", "com.google.android.gms.fitness"}) // clock: SystemClock
public class StepAppStart {
    // The OAuth scope that the sign-in below grants and that the log line prints.
    private static final String ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read";
    // Assigned once MainActivity is up. js and the connect call both go through it, so it must be
    // set before either runs.
    private ReactInstanceManager host;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StepHistoryServer server = new StepHistoryServer();
        // Set before MainActivity is built so that AppQueue's origin is the local server's. It is
        // cleared in finally so later tests in the same JVM do not inherit it.
        System.setProperty(AppQueue.ORIGIN_PROPERTY, server.getOrigin());
        try {
            // the device clock: this hour, UTC; the third reading starts a new 15-minute slot
            LocalDateTime hour = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
            // Built before the activity because it resets the step singletons and saved files. Its
            // clock starts at minute 13, the same time as the first reading below.
            StepHarness device = new StepHarness(app, hour.plusMinutes(13).toString());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            host = activity.getReactInstanceManager();
            System.out.println("step-history server stand-in at " + server.getOrigin());

            // The user is set before registerSensor, the same order every test in
            // StepCountingModuleTest and StepCounterTest follows.
            js("setUserInfo", "user-token", false, true, false, "user-1");
            js("registerSensor");
            js("isSensorAvailable");
            // As StepCounterTest shows, the first reading only becomes the baseline. 5120 a minute
            // later adds 120, which getUnaryCounterJson then reports.
            reading(device, 5000, hour.plusMinutes(13));
            reading(device, 5120, hour.plusMinutes(14));
            js("getUnaryCounterJson");
            js("getCounterHistoryJson");
            // Crossing the slot saves the totals and posts the history, as in StepCounterTest's
            // slot test. posted(server, 1) waits for that post and its answer.
            reading(device, 5300, hour.plusMinutes(18));
            posted(server, 1);
            // stepsAfterDeposit is not reset by the slot change, so it was 5300 - 5000 = 300. The
            // deposit of 100 leaves 200 and adds a deposit entry to the history.
            js("clearStepsAfterDeposit", 100);
            js("getUnaryCounterJson");
            js("getCounterHistoryJson");
            // Posts the deposit history explicitly. posted(server, 2) then waits for the server's
            // second history and the emptied local history.
            js("postHistoryToApiServer", false);
            posted(server, 2);
            js("getCounterHistoryJson");
            // No BODY_SENSORS grant has been made, so this reports isHasPermission false, as the
            // module test shows.
            js("HeartRateIsHasPermission");

            // the fitness store, from a fresh install: connect (sign-in, permission, recording subscription), then reads
            CompletableFuture<Object> connect = host.callNativeMethod("StepCounting", "GoogleApiClientConnect");
            ShadowActivity screen = shadowOf(activity);
            // The connect call starts the sign-in screen on its own schedule, so the main looper
            // is polled until the screen appears before it is taken.
            StepHarness.await(() -> screen.peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult signIn = screen.getNextStartedActivityForResult();
            System.out.println("device: sign-in screen (request code " + signIn.requestCode + "): walker@example.com grants " + ACTIVITY_READ);
            // The account with the activity-read scope is registered before the OK result is
            // delivered, so it already exists when the app handles that result.
            SignInServiceStandIn.signIn(app, "walker@example.com", new Scope(ACTIVITY_READ));
            screen.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
            // Taken without waiting: the permission request is expected to have been started while
            // the sign-in result was received.
            ShadowActivity.IntentForResult permission = screen.getNextStartedActivityForResult();
            System.out.println("device: permission screen (request code " + permission.requestCode + "): the user allows activity recognition");
            // The grant goes into the shadow application first so later permission checks pass.
            // The activity's callback is then called directly with the matching request code and a
            // granted result.
            shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
            activity.onRequestPermissionsResult(permission.requestCode, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, new int[]{PackageManager.PERMISSION_GRANTED});
            StepHarness.await(connect::isDone);
            System.out.println("JS StepCounting.GoogleApiClientConnect() -> " + connect.get());
            js("IsGoogleApiClientConnected");
            js("getFitnessRelatedPermissionStatus");
            // Minute 20 stays in the slot minute 18 opened. Minutes 35 and 50 open the slots
            // starting at 30 and 45, each closing the one before.
            reading(device, 5340, hour.plusMinutes(20));
            reading(device, 5400, hour.plusMinutes(35));
            reading(device, 5420, hour.plusMinutes(50));
            js("getDailySteps");
            // Covers the hour from its top in 15-minute buckets. The bounds are epoch-millisecond
            // strings computed in UTC to match the harness clock.
            js("getStepsBetweenTwoTimestamps", millis(hour), millis(hour.plusHours(1)), 15, "minutes", "session-1");
            System.out.println("JS nativeLogJs events: " + host.getEmittedEvents("nativeLogJs"));
        } finally {
            server.stop();
            System.clearProperty(AppQueue.ORIGIN_PROPERTY);
        }
    }

    /** Waits for the n-th history at the server and for its answer, which clears the app's history. */
    private static void posted(StepHistoryServer server, int n) throws InterruptedException {
        // n is the exact count since the server started. Both conditions are needed because the
        // response that empties the history comes after the server has recorded it, and checking
        // the count alone could let the next step see the old history.
        StepHarness.await(() -> server.getHistories().size() == n
                && "{}".equals(StepCounter.getInstance(RuntimeEnvironment.getApplication()).getCounterHistoryJson()));
        // n is 1-based, so the n-th history is at index n - 1.
        System.out.println("server received: " + server.getHistories().get(n - 1));
    }

    private static String millis(LocalDateTime time) {
        // Reads the local time as UTC. For example, 2024-01-01T10:00 gives 1704103200000.
        return Long.toString(time.toInstant(ZoneOffset.UTC).toEpochMilli());
    }

    private static void reading(StepHarness device, int steps, LocalDateTime time) {
        System.out.println("device: step counter reads " + steps + " at " + time + " UTC");
        // The harness sets the clock to the reading time before firing the event, so each reading
        // is stamped with its own time.
        device.reading(steps, time.toString());
    }

    private void js(String method, Object... args) throws Exception {
        Object result = StepHarness.js(host, method, args);
        // deepToString gives "[a, b]". Dropping the first and last characters leaves "a, b", or ""
        // when there are no arguments.
        String call = Arrays.deepToString(args);
        System.out.println("JS StepCounting." + method + "(" + call.substring(1, call.length() - 1) + ") -> " + result);
    }
}
