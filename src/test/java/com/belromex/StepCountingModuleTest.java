/*
 * Tests the StepCounting native module through the React host, as the JS side sees it. Each test
 * starts with a new StepHistoryServer, a StepHarness whose clock reads 23:46 on 31 Dec 2022 with
 * cleared step files, and a MainActivity set up through resume. Calls go through StepHarness.js,
 * which idles the main looper until the result arrives, and stepsPDay reads the day total from
 * getUnaryCounterJson. The tests cover counting, deposit and post, ignoring readings after
 * unregister, saving pending steps on swipe-away and restoring them in a new process, the
 * body-sensor permission map, and a log event sent to JS once the activity is gone.
 */
package com.belromex;

import static com.belromex.StepHarness.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belromex.httpReq.AppQueue;
import com.belromex.stubs.StepHistoryServer;
import com.facebook.react.ReactInstanceManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.belromex.nativeService", "com.google.android.gms.fitness"}) // clock: SystemClock
public class StepCountingModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StepHistoryServer server;
    private StepHarness device;
    private ActivityController<MainActivity> activity;
    private ReactInstanceManager host;

    @Before
    public void setUp() throws Exception {
        server = new StepHistoryServer();
        System.setProperty(AppQueue.ORIGIN_PROPERTY, server.getOrigin());
        // The clock shares its start with the first reading of each test, so that reading becomes
        // the baseline.
        device = new StepHarness(app, "2022-12-31 23:46");
        // The controller is kept so that logJsEventReachesTheJsSide can drive the same activity to
        // destroyed.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        host = activity.get().getReactInstanceManager();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppQueue.ORIGIN_PROPERTY);
    }

    private int stepsPDay() throws Exception {
        return JsonParser.parseString((String) js(host, "getUnaryCounterJson")).getAsJsonObject().get("stepsPDay").getAsInt();
    }

    @Test
    public void counterCallsCountPostAndStop() throws Exception {
        js(host, "setUserInfo", "token", false, true, false, "u1");
        js(host, "registerSensor");
        assertEquals(true, js(host, "isSensorAvailable"));
        device.reading(1000, "2022-12-31 23:46");
        device.reading(1045, "2022-12-31 23:48");
        // 1045 - 1000 = 45.
        assertEquals(45, stepsPDay());

        // Deposits 30 of the 45, so the history gains a stepsFromLastDeposit entry that is then
        // posted.
        js(host, "clearStepsAfterDeposit", 30.0);
        String history = (String) js(host, "getCounterHistoryJson");
        assertTrue(history, history.contains("\"stepsFromLastDeposit\":[{"));
        js(host, "postHistoryToApiServer", false);
        StepHarness.await(() -> server.getHistories().size() == 1);
        // The server receives exactly the string the module reported before the post.
        assertEquals(history, server.getHistories().get(0));

        js(host, "unregisterSensor");
        device.reading(1100, "2022-12-31 23:49");
        // After unregisterSensor the 1100 reading is ignored. Otherwise the total would be 100.
        assertEquals(45, stepsPDay());
    }

    @Test
    public void swipeAwaySavesTheCountersWithPendingStepsForTheNextStart() throws Exception {
        js(host, "setUserInfo", "token", false, true, false, "u1");
        js(host, "registerSensor");
        // Lists the app's own process as cached, which puts it in the background state that the 5
        // s comment below relies on.
        RunningAppProcessInfo background = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        background.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        js(host, "clearStepsAfterDeposit", 0.0); // a history to save
        device.reading(1000, "2022-12-31 23:46:00");
        device.reading(1045, "2022-12-31 23:46:02"); // in the background within 5 s: not counted yet
        // Neither background reading has been counted yet, so the day total is still 0.
        assertEquals(0, stepsPDay());

        // Runs any work queued on the main looper before the swipe-away.
        shadowOf(Looper.getMainLooper()).idle();
        // The notifier is the one StepHarness bound for MainActivity. Removing the task makes the
        // module count the pending 45 steps and save its counters and history.
        device.taskRemovedNotifier.onTaskRemoved(new Intent());

        assertEquals(45, stepsPDay());
        String counters = (String) js(host, "getUnaryCounterJson");
        String history = (String) js(host, "getCounterHistoryJson");

        js(host, "unregisterSensor");
        // unregisterSensor stops the old instance from listening. newProcess drops the singletons,
        // so the new activity's module has to load everything from the saved files.
        StepHarness.newProcess();
        host = Robolectric.buildActivity(MainActivity.class).setup().get().getReactInstanceManager();
        assertEquals(counters, js(host, "getUnaryCounterJson"));
        assertEquals(history, js(host, "getCounterHistoryJson"));

        // the restored user and sensor flag listen at once, from the restored baseline
        device.reading(1100, "2022-12-31 23:46:10");
        // The restored last reading is 1045, so 1100 adds 55 to the saved 45, giving 100.
        assertEquals(100, stepsPDay());
    }

    @Test
    public void heartRatePermissionStatusFollowsBodySensors() throws Exception {
        // Without a BODY_SENSORS grant the map holds false; after the grant it holds true.
        assertEquals(Collections.singletonMap("isHasPermission", false), js(host, "HeartRateIsHasPermission"));
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        assertEquals(Collections.singletonMap("isHasPermission", true), js(host, "HeartRateIsHasPermission"));
    }

    @Test
    public void logJsEventReachesTheJsSide() throws Exception {
        // With the activity destroyed, the heart-rate check logs an activity issue to JS but still
        // answers false.
        activity.pause().stop().destroy();

        assertEquals(Collections.singletonMap("isHasPermission", false), js(host, "HeartRateIsHasPermission"));

        // Each event is a JSON string, and only the first emitted one is read.
        JsonObject event = JsonParser.parseString((String) host.getEmittedEvents("nativeLogJs").get(0)).getAsJsonObject();
        assertEquals("activity issue in HeartRateIsGranted", event.get("event").getAsString());
        assertEquals("HeartRateIsHasPermission", event.get("origin").getAsString());
        assertEquals("INFO", event.get("level").getAsString());
    }
}
