/*
 * Drives the StepCounting native module through a Robolectric-built MainActivity and its React
 * host, then checks what its methods resolve to. The tests answer the sign-in screens and
 * permission prompts the module starts. Calls go through host.callNativeMethod when a screen must
 * be answered before the result arrives, and through js() when the value comes back directly.
 * answerSignIn() and answerPermission() wait for the module's request before answering it, so they
 * must follow the call that starts the screen.
 */
package com.belromex;

import static com.belromex.StepHarness.at;
import static com.belromex.StepHarness.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belromex.stubs.SignInServiceStandIn;
import com.facebook.react.ReactInstanceManager;
import com.google.android.gms.common.api.Scope;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.belromex.nativeService", "com.google.android.gms.fitness"}) // clock: SystemClock
public class GoogleFitStepCountingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StepHarness device;
    private MainActivity activity;
    private ReactInstanceManager host;

    @Before
    public void setUp() throws Exception {
        // Each test starts signed out, so sign-in state from an earlier test cannot carry over.
        SignInServiceStandIn.signOut(app);
        device = new StepHarness(app, "2024-05-06 12:00");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = activity.getReactInstanceManager();
    }

    private void signIn() {
        SignInServiceStandIn.signIn(app, "walker@example.com", new Scope("https://www.googleapis.com/auth/fitness.activity.read"));
    }

    /** The sign-in screen the module started, answered with resultCode; returns its request code. */
    private int answerSignIn(int resultCode) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Waits until the module has started a screen for result, then takes that screen off the
        // queue.
        StepHarness.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        // The account is signed in before the result is delivered, so the module finds it when it
        // handles the answer.
        if (resultCode == Activity.RESULT_OK) {
            signIn();
        }
        shadow.receiveResult(signIn.intent, resultCode, new Intent());
        return signIn.requestCode;
    }

    private static Object awaited(CompletableFuture<Object> call) throws Exception {
        // get() cannot block once isDone() holds.
        StepHarness.await(call::isDone);
        return call.get();
    }

    @Test
    public void connectWalksSignInPermissionAndSubscription() throws Exception {
        // ACTIVITY_RECOGNITION is granted up front, so no permission prompt follows the sign-in
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertEquals(false, js(host, "IsGoogleApiClientConnected"));

        CompletableFuture<Object> connect = host.callNativeMethod("StepCounting", "GoogleApiClientConnect");
        // Connect starts sign-in with request code 1005 and resolves with null once that screen is
        // answered.
        assertEquals(1005, answerSignIn(Activity.RESULT_OK));
        assertNull(awaited(connect));

        assertEquals(true, js(host, "IsGoogleApiClientConnected"));
        Map<?, ?> status = (Map<?, ?>) js(host, "getFitnessRelatedPermissionStatus");
        // One connect with the permission already held leaves all three flags true, the
        // subscription included.
        assertEquals("{isSignedInToGoogle=true, isHasStepsPermission=true, isSubscribedToRecordingApi=true}", status.toString());
    }

    @Test
    public void connectFromAFreshInstallFinishesOnThePermissionAnswer() throws Exception {
        CompletableFuture<Object> refused = host.callNativeMethod("StepCounting", "GoogleApiClientConnect");
        answerSignIn(Activity.RESULT_OK);
        // A refused ACTIVITY_RECOGNITION prompt still resolves the connect, but the client stays
        // unconnected.
        answerPermission(Manifest.permission.ACTIVITY_RECOGNITION, PackageManager.PERMISSION_DENIED);
        assertNull(awaited(refused));
        assertEquals(false, js(host, "IsGoogleApiClientConnected"));

        SignInServiceStandIn.signOut(app);
        CompletableFuture<Object> allowed = host.callNativeMethod("StepCounting", "GoogleApiClientConnect");
        answerSignIn(Activity.RESULT_OK);
        // The permission is granted in the shadow as well as in the answer, so both sources of the
        // permission state agree.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        answerPermission(Manifest.permission.ACTIVITY_RECOGNITION, PackageManager.PERMISSION_GRANTED);
        assertNull(awaited(allowed));
        assertEquals(true, js(host, "IsGoogleApiClientConnected"));
    }

    @Test
    public void cancelledSignInsStillResolve() throws Exception {
        CompletableFuture<Object> connect = host.callNativeMethod("StepCounting", "GoogleApiClientConnect");
        // Cancelling either sign-in screen resolves its call with null: request code 1005 for
        // connect, 1006 for requestGoogleSignIn.
        assertEquals(1005, answerSignIn(Activity.RESULT_CANCELED));
        assertNull(awaited(connect));

        CompletableFuture<Object> signIn = host.callNativeMethod("StepCounting", "requestGoogleSignIn");
        assertEquals(1006, answerSignIn(Activity.RESULT_CANCELED));
        assertNull(awaited(signIn));
        assertEquals(false, js(host, "IsGoogleApiClientConnected"));
    }

    @Test
    public void heartRatePermissionAlsoNeedsAHeartRateSubscription() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BODY_SENSORS);
        signIn();
        js(host, "subscribeToRecordingApi");

        // With BODY_SENSORS granted too, signing in and subscribing leave the client unconnected,
        // even though the step subscription reports true.
        assertEquals(false, js(host, "IsGoogleApiClientConnected"));
        assertEquals(true, ((Map<?, ?>) js(host, "getFitnessRelatedPermissionStatus")).get("isSubscribedToRecordingApi"));
    }

    @Test
    public void subscriptionRecordsStepReadingsIntoTheDailyTotal() throws Exception {
        signIn();
        // A reading taken before subscribing is not counted, so the total stays 0.
        device.reading(1000, "2024-05-06 12:00");
        assertEquals("0", js(host, "getDailySteps"));

        js(host, "subscribeToRecordingApi");
        device.reading(2000, "2024-05-06 12:01");
        device.reading(2030, "2024-05-06 12:10");
        device.reading(2045, "2024-05-06 12:20");

        // The first reading after subscribing is the base: 2030 - 2000 = 30, plus 2045 - 2030 =
        // 15, gives 45. The jump from 1000 is not counted.
        assertEquals("45", js(host, "getDailySteps"));
    }

    @Test
    public void bucketedReadsGiveOneRowPerDataPoint() throws Exception {
        signIn();
        js(host, "subscribeToRecordingApi");
        device.reading(2000, "2024-05-06 12:00");
        device.reading(2030, "2024-05-06 12:10");
        device.reading(2045, "2024-05-06 12:50");
        device.reading(2050, "2024-05-06 13:20");
        String noon = Long.toString(at("2024-05-06 12:00"));

        // From 12:00 to 13:00 in 30-minute buckets, the 30-step delta at 12:10 fills the first row
        // and the 15 at 12:50 fills the second. The 5 at 13:20 lies outside the range.
        Map<?, ?> halfHours = (Map<?, ?>) js(host, "getStepsBetweenTwoTimestamps", noon, Long.toString(at("2024-05-06 13:00")), 30, "minutes", "s1");
        assertEquals(true, halfHours.get("isSuccess"));
        List<?> rows = (List<?>) halfHours.get("dataPoints");
        assertEquals(2, rows.size());
        Map<?, ?> row = (Map<?, ?>) rows.get(0);
        assertEquals(30, row.get("steps"));
        assertEquals((double) at("2024-05-06 12:00"), row.get("start"));
        assertEquals((double) at("2024-05-06 12:30"), row.get("end"));
        assertEquals("com.google.step_count.delta", row.get("dataTypeName"));
        assertEquals("step_counter", row.get("streamName"));
        assertEquals(15, ((Map<?, ?>) rows.get(1)).get("steps"));

        // an unknown unit buckets by hours
        List<?> hours = (List<?>) ((Map<?, ?>) js(host, "getStepsBetweenTimestampToNow", noon, 1, "weeks", "s1")).get("dataPoints");
        // Hourly buckets from noon give 30 + 15 = 45 in the first hour and 2050 - 2045 = 5 in the
        // second.
        assertEquals(Arrays.asList(45, 5), Arrays.asList(((Map<?, ?>) hours.get(0)).get("steps"), ((Map<?, ?>) hours.get(1)).get("steps")));

        // a start not before the stop reads the millisecond before the stop
        String justAfter = Long.toString(at("2024-05-06 12:10") + 1);
        // The start is moved to one millisecond before the stop, which is exactly 12:10. The
        // single row therefore holds the 30-step delta stamped at that time.
        row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) js(host, "getStepsBetweenTwoTimestamps", justAfter, justAfter, 1, "hours", "s1")).get("dataPoints")).get(0);
        assertEquals(30, row.get("steps"));
        assertEquals((double) at("2024-05-06 12:10"), row.get("start"));

        // An hour with no readings succeeds with no rows; timestamps that are not numbers fail,
        // also with no rows.
        Map<?, ?> empty = (Map<?, ?>) js(host, "getStepsBetweenTwoTimestamps", Long.toString(at("2024-05-06 14:00")), Long.toString(at("2024-05-06 15:00")), 1, "hours", "s1");
        assertEquals("{dataPoints=[], isSuccess=true}", empty.toString());
        Map<?, ?> bad = (Map<?, ?>) js(host, "getStepsBetweenTwoTimestamps", "noon", "later", 1, "hours", "s1");
        assertEquals("{dataPoints=[], isSuccess=false}", bad.toString());
    }

    @Test
    public void permissionRequestsResolveWithTheAnswerFor1008() throws Exception {
        // Both permission calls are answered under request code 1008 and resolve with whether the
        // permission was granted.
        CompletableFuture<Object> steps = host.callNativeMethod("StepCounting", "requestStepsPermission");
        answerPermission(Manifest.permission.ACTIVITY_RECOGNITION, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, awaited(steps));

        CompletableFuture<Object> heartRate = host.callNativeMethod("StepCounting", "heartRateRequestPermission");
        answerPermission(Manifest.permission.BODY_SENSORS, PackageManager.PERMISSION_DENIED);
        assertEquals(false, awaited(heartRate));
    }

    /** The system answers the permission request the module made. */
    private void answerPermission(String permission, int grant) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Waits for the prompt for this exact permission, since an earlier prompt may still be the
        // last one recorded.
        StepHarness.await(() -> shadow.getLastRequestedPermission() != null
                && permission.equals(shadow.getLastRequestedPermission().requestedPermissions[0]));
        assertEquals(1008, shadow.getLastRequestedPermission().requestCode);
        shadow.getNextStartedActivityForResult(); // the permission screen, answered here
        // The result is handed to the activity directly, under the same 1008 code checked above.
        activity.onRequestPermissionsResult(1008, new String[]{permission}, new int[]{grant});
    }
}
