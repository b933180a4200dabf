package com.belromex.nativeService;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belromex.StepHarness;
import com.belromex.httpReq.AppQueue;
import com.belromex.stubs.StepHistoryServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.belromex.nativeService", "com.google.android.gms.fitness"}) // clock: SystemClock
public class StepCounterTest {
    private final TimeZone zone = TimeZone.getDefault();
    private StepHistoryServer server;
    private StepHarness device;
    private StepCounter counter;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = new StepHistoryServer();
        System.setProperty(AppQueue.ORIGIN_PROPERTY, server.getOrigin());
        Context context = RuntimeEnvironment.getApplication();
        device = new StepHarness(context, "2022-12-31 23:46");
        counter = StepCounter.getInstance(context);
        counter.setUserInfo("token", false, true, false, "u1");
        counter.registerSensor(context);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppQueue.ORIGIN_PROPERTY);
        TimeZone.setDefault(zone);
    }

    private JsonObject unary() {
        return JsonParser.parseString(counter.getUnaryCounterJson()).getAsJsonObject();
    }

    @Test
    public void firstReadingIsTheBaselineAndRisesAddToEveryTotal() {
        device.reading(1000, "2022-12-31 23:46");
        assertEquals(0, unary().get("stepsPDay").getAsInt());

        device.reading(1030, "2022-12-31 23:47");
        device.reading(1045, "2022-12-31 23:48");

        JsonObject json = unary();
        for (String total : new String[]{"stepsPHistoryInterval", "stepsPDay", "stepsPWeek", "stepsPMonth", "stepsAfterDeposit"}) {
            assertEquals(total, 45, json.get(total).getAsInt());
        }
        assertEquals(1045, json.get("lastStepFromSensor").getAsInt());
    }

    @Test
    public void newSlotDayWeekAndMonthSaveTheTotalsAndPostThem() throws Exception {
        device.reading(1000, "2022-12-31 23:46");
        device.reading(1040, "2022-12-31 23:52");
        device.reading(1050, "2023-01-01 00:05");

        String history = counter.getCounterHistoryJson();
        assertEquals("{\"stepsPDay\":[{\"31-12-2022\":50}],\"stepsPWeek\":[{\"53-2022\":50}],"
                + "\"stepsPMonth\":[{\"12-2022\":50}],\"stepsPHistoryInterval\":[{\"31-12-2022 23:45\":50}]}", history);
        JsonObject json = unary();
        assertEquals(0, json.get("stepsPDay").getAsInt() + json.get("stepsPWeek").getAsInt()
                + json.get("stepsPMonth").getAsInt() + json.get("stepsPHistoryInterval").getAsInt());
        assertEquals(50, json.get("stepsAfterDeposit").getAsInt());

        StepHarness.await(() -> "{}".equals(counter.getCounterHistoryJson()));
        assertEquals(history, server.getHistories().get(0));

        // interval keys count hours 0-23: the midnight slot is 00:00
        device.reading(1060, "2023-01-01 00:20");
        assertEquals("{\"stepsPHistoryInterval\":[{\"01-01-2023 00:00\":10}]}", counter.getCounterHistoryJson());
    }

    @Test
    public void depositIsRecordedAndSubtractedThenPostedHistoryIsCleared() throws Exception {
        device.reading(1000, "2022-12-31 23:46");
        device.reading(1045, "2022-12-31 23:48");

        counter.clearStepsAfterDeposit(30);

        assertEquals(15, unary().get("stepsAfterDeposit").getAsInt());
        JsonObject history = JsonParser.parseString(counter.getCounterHistoryJson()).getAsJsonObject();
        JsonObject deposit = history.getAsJsonArray("stepsFromLastDeposit").get(0).getAsJsonObject();
        assertEquals(30, deposit.entrySet().iterator().next().getValue().getAsInt());

        counter.postHistoryToApiServer(false);

        StepHarness.await(() -> "{}".equals(counter.getCounterHistoryJson()));
        assertEquals(history, JsonParser.parseString(server.getHistories().get(0)));
        assertEquals(15, unary().get("stepsAfterDeposit").getAsInt());
    }

    @Test
    public void failedPostKeepsTheHistoryAndIsClearFileClearsAll() throws Exception {
        counter.setUserInfo("token", true, true, false, "u1");
        counter.clearStepsAfterDeposit(5);
        String history = counter.getCounterHistoryJson();
        server.stop();

        counter.postHistoryToApiServer(false);
        StepHarness.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(history, counter.getCounterHistoryJson());
        assertEquals("token", unary().get("userToken").getAsString());

        counter.postHistoryToApiServer(true);
        StepHarness.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("{}", counter.getCounterHistoryJson());
        assertEquals("", unary().get("userToken").getAsString());

        // the cleared files give an empty start too
        StepHarness.newProcess();
        counter = StepCounter.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("{}", counter.getCounterHistoryJson());
        assertEquals("", unary().get("userToken").getAsString());
    }
}
