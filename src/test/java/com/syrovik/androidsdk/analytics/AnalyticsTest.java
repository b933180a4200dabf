/*
 * Tests that analytics events queued through the SDK's manager are posted to the local server only
 * while an activity is in the foreground. A successful post empties the queue, and a failed post
 * keeps it. Crash reports reach the server's debugger endpoint. The main looper is advanced in
 * time so the analytics loop runs. Robolectric only records the service that loop starts, so
 * runStartedService builds AnalyticsIntentService and calls onHandleIntent directly on the test
 * thread.
 */
package com.syrovik.androidsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syrovik.androidsdk.ApiTestBase;
import com.syrovik.androidsdk.callbacks.IAnalyticsManager;
import com.syrovik.androidsdk.net.ZHttpClient;
import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;
import com.syrovik.androidsdk.net.services.crashtracking.CrashTrackingService;
import com.syrovik.androidsdk.net.services.crashtracking.CrashTrackingServiceRx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends ApiTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void queuedEventsArePostedWhileInTheForegroundAndLeaveTheQueue() {
        // Setting up an activity puts the app in the foreground, which the loop needs before it
        // starts the service.
        Robolectric.buildActivity(Activity.class).setup();
        IAnalyticsManager analytics = syrovik.analyticsManager();
        analytics.addRecordStartEvent();
        analytics.addUploadingEndEvent();

        runStartedService();
        List<JsonObject> got = server.analyticsEvents();
        // Events arrive in the order they were queued.
        assertEquals(List.of("RECORD_START", "UPLOADING_END"), types(got));
        assertEquals("app1", got.get(1).getAsJsonObject("tokens").get("application_token").getAsString());
        assertEquals("RECORDER", got.get(1).getAsJsonObject("event").get("embed_type").getAsString());
        // The successful post emptied the local queue.
        assertEquals(0, analytics.getEvents().getEventsList().size());
    }

    @Test
    public void nothingIsPostedInTheBackgroundAndSendingResumesInTheForeground() {
        syrovik.analyticsManager().addPlayerStartEvent();
        // Thirty seconds pass with no activity set up, and no service is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildActivity(Activity.class).setup();
        runStartedService();
        assertEquals(List.of("PLAY_START"), types(server.analyticsEvents()));
    }

    @Test
    public void aFailedPostKeepsTheQueue() {
        Robolectric.buildActivity(Activity.class).setup();
        syrovik.analyticsManager().addCoverSkipEvent();
        // Closing the server makes the post fail.
        server.close();

        runStartedService();
        // The event stays queued for a later try.
        assertEquals(1, syrovik.analyticsManager().getEvents().getEventsList().size());
    }

    @Test
    public void crashReportsArePostedToTheDebugger() {
        Gson gson = new Gson();
        CrashInfo crash = new CrashInfo.Builder().message("boom & bust").line(12).column(3).source("app.js").build();
        new CrashTrackingServiceRx(new CrashTrackingService(app, "app1", ZHttpClient.getDefaultClient(app), gson), gson)
                .postCrashInfo(crash).blockingAwait();

        JsonObject report = server.crashReports().get(0);
        assertEquals("boom & bust", report.get("message").getAsString());
        assertEquals(12, report.get("lineno").getAsInt());
        assertEquals("app.js", report.get("source").getAsString());
    }

    /** Lets the analytics loop tick, then runs the service it started. */
    private void runStartedService() {
        // Advances the main looper by five seconds, the time these tests give the loop to start
        // the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the analytics loop started no service", started);
        assertEquals(AnalyticsIntentService.class.getName(), started.getComponent().getClassName());
        // The service is built and run by hand, since a started service is recorded, not run.
        Robolectric.buildService(AnalyticsIntentService.class, started).create().get().onHandleIntent(started);
    }

    private static List<String> types(List<JsonObject> events) {
        List<String> types = new ArrayList<>();
        for (JsonObject event : events) {
            // Each event's type sits inside its nested event object.
            types.add(event.getAsJsonObject("event").get("type").getAsString());
        }
        return types;
    }
}
