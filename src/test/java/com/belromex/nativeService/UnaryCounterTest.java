/*
 * Checks UnaryCounter.addSteps from a last reading of 1200. 1250 adds 50, and 30, being lower than
 * 1250, counts as a reset that adds all 30, giving 80. The last reading and time follow the latest
 * call.
 */
package com.belromex.nativeService;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnaryCounterTest {

    @Test
    public void riseIsAddedAndSmallerReadingCountsAsReset() {
        Context context = RuntimeEnvironment.getApplication();
        UnaryCounter counter = UnaryCounter.getInstance(context).clearFile(context);
        counter.setLastStepFromSensor(1200);

        counter.addSteps(1250, 1000L, context);
        counter.addSteps(30, 2000L, context);

        assertEquals(80, counter.getStepsPDay());
        assertEquals(80, counter.getStepsAfterDeposit());
        assertEquals(30, counter.getLastStepFromSensor());
        assertEquals(2000L, counter.getLastTime());
    }
}
