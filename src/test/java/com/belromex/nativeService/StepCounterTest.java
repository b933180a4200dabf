/*
 * Tests StepCounter directly, without the React host, against a StepHistoryServer. The default
 * time zone is forced to UTC so that slot, day, week and month keys follow the harness's UTC
 * clock, and it is restored afterwards. setUp resets state through StepHarness at 23:46 on 31 Dec
 * 2022, sets the user and registers the sensor, so each test starts listening with no baseline.
 * The tests trace readings into the totals, the saving and posting that crossing a period
 * triggers, week keys at the turn of the year, deposits, and failed posts. One test checks
 * GenericRequest's method and its UTF-8 parsing.
 */
package com.belromex.nativeService;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.belromex.StepHarness;
import com.belromex.httpReq.AppQueue;
import com.belromex.httpReq.GenericRequest;
import com.belromex.stubs.StepHistoryServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.belromex.nativeService", "com.google.android.gms.fitness"}) // clock: SystemClock
public class StepCounterTest {
    // Captured before setUp changes it, so tearDown can restore it for other tests in the JVM.
    private final TimeZone zone = TimeZone.getDefault();
    private StepHistoryServer server;
    private StepHarness device;
    private StepCounter counter;

    @Before
    public void setUp() throws Exception {
        // Set before the harness and counter exist, so every date key they compute is in UTC.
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
        // The first reading only sets lastStepFromSensor. With no rise yet, the day total is 0.
        assertEquals(0, unary().get("stepsPDay").getAsInt());

        // Rises of 30 and 15 add 45 to each of the five totals alike.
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
        // 23:52 stays in the 23:45 slot. The 00:05 reading crosses slot, day, week and month at
        // once, and its 10 steps go to the periods it closes: 40 + 10 = 50.
        device.reading(1040, "2022-12-31 23:52");
        device.reading(1050, "2023-01-01 00:05");

        String history = counter.getCounterHistoryJson();
        // Keys are dd-MM-yyyy for the day, week-yyyy for the week (53-2022), MM-yyyy for the month
        // and the slot start as dd-MM-yyyy HH:mm.
        assertEquals("{\"stepsPDay\":[{\"31-12-2022\":50}],\"stepsPWeek\":[{\"53-2022\":50}],"
                + "\"stepsPMonth\":[{\"12-2022\":50}],\"stepsPHistoryInterval\":[{\"31-12-2022 23:45\":50}]}", history);
        JsonObject json = unary();
        // All four period totals restart at 0. stepsAfterDeposit has no period, so it keeps 50.
        assertEquals(0, json.get("stepsPDay").getAsInt() + json.get("stepsPWeek").getAsInt()
                + json.get("stepsPMonth").getAsInt() + json.get("stepsPHistoryInterval").getAsInt());
        assertEquals(50, json.get("stepsAfterDeposit").getAsInt());

        // The crossing also posts the history, and the server's answer empties the local copy.
        StepHarness.await(() -> "{}".equals(counter.getCounterHistoryJson()));
        assertEquals(history, server.getHistories().get(0));

        // interval keys count hours 0-23: the midnight slot is 00:00
        device.reading(1060, "2023-01-01 00:20");
        // 00:20 closes the 00:00 slot with 1060 - 1050 = 10.
        assertEquals("{\"stepsPHistoryInterval\":[{\"01-01-2023 00:00\":10}]}", counter.getCounterHistoryJson());
    }

    @Test
    public void weekAtTheTurnOfTheYearIsKeptWholeUnderItsWeekYear() {
        // Stopped so that the crossings below cannot post and clear the history before it is read,
        // since a failed post keeps it.
        server.stop();
        // the first two readings close the weeks of the clock's start, 53-2022
        device.reading(1000, "2023-12-31 10:00");
        device.reading(1010, "2023-12-31 10:05");
        device.reading(1040, "2023-12-31 10:20");
        device.reading(1050, "2024-01-01 00:05");
        // 30 + 10 + 10 = 50. The week opened by the 10:05 reading spans the year change and closes
        // only at this 7 Jan reading, so 31 Dec 2023 counts in week 01 of 2024.
        device.reading(1060, "2024-01-07 00:05");

        JsonObject history = JsonParser.parseString(counter.getCounterHistoryJson()).getAsJsonObject();
        assertEquals("[{\"53-2022\":0},{\"53-2022\":10},{\"01-2024\":50}]", history.get("stepsPWeek").toString());
    }

    @Test
    public void requestsKeepTheirMethodAndCopiesParseUtf8ByTheirType() throws Exception {
        // The constructor taking a HashMap keeps the PUT method it was given.
        GenericRequest<Object> put = new GenericRequest<>(Request.Method.PUT, "http://127.0.0.1/x", Object.class,
                "{}", null, null, new HashMap<>());
        assertEquals(Request.Method.PUT, put.getMethod());

        Type type = new TypeToken<Map<String, String>>() {}.getType();
        // The copy wraps a POST request typed by a TypeToken. Parsing through the copy must still
        // produce a Map.
        GenericRequest<Map<String, String>> copy = new GenericRequest<>(
                new GenericRequest<Map<String, String>>(Request.Method.POST, "http://127.0.0.1/x", type, "{}", null, null), null);
        // parseNetworkResponse is protected in Volley's Request, hence the reflection.
        Method parse = GenericRequest.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
        parse.setAccessible(true);
        // The body has a non-ASCII letter encoded as UTF-8, so any other charset would fail the
        // comparison.
        Response<?> parsed = (Response<?>) parse.invoke(copy, new NetworkResponse("{\"name\":\"Zoë\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Zoë", ((Map<?, ?>) parsed.result).get("name"));
    }

    @Test
    public void depositIsRecordedAndSubtractedThenPostedHistoryIsCleared() throws Exception {
        device.reading(1000, "2022-12-31 23:46");
        device.reading(1045, "2022-12-31 23:48");

        counter.clearStepsAfterDeposit(30);

        // 45 steps less the 30 deposited leave 15.
        assertEquals(15, unary().get("stepsAfterDeposit").getAsInt());
        JsonObject history = JsonParser.parseString(counter.getCounterHistoryJson()).getAsJsonObject();
        JsonObject deposit = history.getAsJsonArray("stepsFromLastDeposit").get(0).getAsJsonObject();
        // The entry's single key is not checked; only its value, the amount 30, is.
        assertEquals(30, deposit.entrySet().iterator().next().getValue().getAsInt());

        counter.postHistoryToApiServer(false);

        StepHarness.await(() -> "{}".equals(counter.getCounterHistoryJson()));
        // Compared as parsed JSON, so spacing or key order does not matter.
        assertEquals(history, JsonParser.parseString(server.getHistories().get(0)));
        // Clearing the posted history leaves stepsAfterDeposit unchanged.
        assertEquals(15, unary().get("stepsAfterDeposit").getAsInt());
    }

    @Test
    public void failedPostKeepsTheHistoryAndIsClearFileClearsAll() throws Exception {
        // Called again with its second argument true, unlike setUp.
        counter.setUserInfo("token", true, true, false, "u1");
        // With no readings, a deposit of 5 still gives a non-empty history to post.
        counter.clearStepsAfterDeposit(5);
        String history = counter.getCounterHistoryJson();
        // With the server gone, both posts below fail, and each shows a toast that the awaits
        // count.
        server.stop();

        counter.postHistoryToApiServer(false);
        StepHarness.await(() -> ShadowToast.shownToastCount() == 1);
        // With false, the failed post keeps both the history and the token.
        assertEquals(history, counter.getCounterHistoryJson());
        assertEquals("token", unary().get("userToken").getAsString());

        counter.postHistoryToApiServer(true);
        StepHarness.await(() -> ShadowToast.shownToastCount() == 2);
        // With true, the same failure empties the history and the token.
        assertEquals("{}", counter.getCounterHistoryJson());
        assertEquals("", unary().get("userToken").getAsString());

        // the cleared files give an empty start too
        StepHarness.newProcess();
        counter = StepCounter.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("{}", counter.getCounterHistoryJson());
        assertEquals("", unary().get("userToken").getAsString());
    }
}
