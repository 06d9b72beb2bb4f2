package org.evnoza.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The benchmark run that IntermediateActivity leads.
 */
@RunWith(RobolectricTestRunner.class)
public class BenchmarkTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("scores", Context.MODE_PRIVATE);

    @Test
    public void theRunGoesThroughEveryStepToTheResults() throws Exception {
        Phone phone = new Phone(10, 4096, 3072);
        phone.open(new Intent(app, SplashActivity.class));
        phone.waitFor(MainActivity.class).findViewById(R.id.imageView).performClick();
        phone.waitClosed(phone.waitFor(MemTestActivity.class));
        // The last step stored its last level; the results screen may still mark it failed when
        // test_2's time is 0.
        assertTrue(prefs.getLong("test_5", -1) >= 3);
        phone.waitFor(ResultsActivity.class);
        for (int i = 0; i < 5; i++) {
            assertTrue(prefs.getLong("test_" + i, -1) >= 0);
        }
        // The upload reads the scores on its own thread while the results screen opens.
        assertTrue(phone.waitForUpload("total_score").matches("BetaScores/.*/total_score = \\d+"));
    }

    @Test
    public void lowMemoryAFailedStepAndLeavingAStep() throws Exception {
        Phone phone = new Phone(10, 4096, 150);
        // The classification model was never extracted.
        prefs.edit().putLong("unzipped", 1).apply();
        IntermediateActivity benchmark = (IntermediateActivity) phone.open(new Intent(app, IntermediateActivity.class));

        // Step 0 finds too little free memory: it opens no test and marks the result failed.
        while (prefs.getLong("test_1", -1) == -1) {
            phone.pass(10);
        }
        assertEquals(0, prefs.getLong("test_1", -1));
        assertEquals(1, phone.screens.size());
        prefs.edit().putLong("test_1", 7).apply();
        Phone.memory(4096, 3072);

        // Step 1 cannot load its model: it returns "-1", which marks test_1 failed.
        phone.waitFor(EnhanceActivity.class);
        assertEquals(0, prefs.getLong("test_1", -1));

        // Leaving step 2 returns "-100", which ends the run.
        phone.leave();
        phone.waitClosed(benchmark);
        phone.pass(1000);
        assertTrue(phone.screens.isEmpty());
        assertEquals(-1, prefs.getLong("test_2", -1));
        assertEquals(-1, prefs.getLong("test_100", -1));
    }

    @Test
    public void aFailedStepIsMarkedWithoutHoldingTheScreenAndClosingTheScreenEndsTheRun() throws Exception {
        Phone phone = new Phone(10, 4096, 3072);
        IntermediateActivity benchmark = (IntermediateActivity) phone.open(new Intent(app, IntermediateActivity.class));
        long start = System.nanoTime();
        benchmark.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("result", "-3"));
        assertTrue("the screen waited", System.nanoTime() - start < 1000000000L);
        for (int t = 0; t < 500 && prefs.getLong("test_3", -1) == -1; t++) {
            phone.pass(10);
        }
        assertEquals(0, prefs.getLong("test_3", -1));
        assertFalse(benchmark.running);

        phone.leave();
        benchmark.benchmarkThread.join(5000);
        assertFalse("the run goes on", benchmark.benchmarkThread.isAlive());
    }
}
