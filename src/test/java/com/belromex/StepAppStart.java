package com.belromex;

import android.app.Application;

import com.belromex.httpReq.AppQueue;
import com.belromex.nativeService.StepCounter;
import com.belromex.stubs.StepHistoryServer;
import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

/**
 * The step app's start (README): launches MainActivity under Robolectric with the React Native host
 * stand-in, plays a short JS side against the step-history server stand-in and prints what came back.
 * Its name keeps it out of the test suite: mvn -B -q test -Dtest=StepAppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belromex.nativeService")
public class StepAppStart {
    private ReactInstanceManager host;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StepHistoryServer server = new StepHistoryServer();
        System.setProperty(AppQueue.ORIGIN_PROPERTY, server.getOrigin());
        try {
            // the device clock: this hour, UTC; the third reading starts a new 15-minute slot
            LocalDateTime hour = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
            StepHarness device = new StepHarness(app, hour.plusMinutes(13).toString());
            host = Robolectric.buildActivity(MainActivity.class).setup().get().getReactInstanceManager();
            System.out.println("step-history server stand-in at " + server.getOrigin());

            js("setUserInfo", "user-token", false, true, false, "user-1");
            js("registerSensor");
            js("isSensorAvailable");
            reading(device, 5000, hour.plusMinutes(13));
            reading(device, 5120, hour.plusMinutes(14));
            js("getUnaryCounterJson");
            js("getCounterHistoryJson");
            reading(device, 5300, hour.plusMinutes(18));
            posted(server, 1);
            js("clearStepsAfterDeposit", 100);
            js("getUnaryCounterJson");
            js("getCounterHistoryJson");
            js("postHistoryToApiServer", false);
            posted(server, 2);
            js("getCounterHistoryJson");
            js("HeartRateIsHasPermission");
            System.out.println("JS nativeLogJs events: " + host.getEmittedEvents("nativeLogJs"));
        } finally {
            server.stop();
            System.clearProperty(AppQueue.ORIGIN_PROPERTY);
        }
    }

    /** Waits for the n-th history at the server and for its answer, which clears the app's history. */
    private static void posted(StepHistoryServer server, int n) throws InterruptedException {
        StepHarness.await(() -> server.getHistories().size() == n
                && "{}".equals(StepCounter.getInstance(RuntimeEnvironment.getApplication()).getCounterHistoryJson()));
        System.out.println("server received: " + server.getHistories().get(n - 1));
    }

    private static void reading(StepHarness device, int steps, LocalDateTime time) {
        System.out.println("device: step counter reads " + steps + " at " + time + " UTC");
        device.reading(steps, time.toString());
    }

    private void js(String method, Object... args) throws Exception {
        Object result = StepHarness.js(host, method, args);
        String call = Arrays.deepToString(args);
        System.out.println("JS StepCounting." + method + "(" + call.substring(1, call.length() - 1) + ") -> " + result);
    }
}
