/*
 * Robolectric tests of the launch path and the start screen, run through a Phone that reports 4096
 * MB of memory with 3072 MB free. They cover the splash handing over to MainActivity while the
 * model file is extracted in the background. They also cover the start screen uploading device
 * info and a tap opening IntermediateActivity. Finally they check that stored results or repeated
 * volume-down presses send the user straight to ResultsActivity.
 */
package org.evnoza.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The launch and the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("scores", Context.MODE_PRIVATE);
    /**
     * The free memory given here is the 3072 that the start screen must upload as
     * device_ram_available.
     */
    final Phone phone = new Phone(10, 4096, 3072);

    @Test
    public void launchExtractsTheModelAndOpensTheStartScreen() throws Exception {
        Activity splash = phone.open(new Intent(app, SplashActivity.class));
        phone.waitFor(MainActivity.class);
        // The splash finishes itself once it has handed over to the start screen.
        assertTrue(splash.isDestroyed());
        // The model is extracted in the background, and the start screen does not wait for it.
        for (int t = 0; t < 500 && prefs.getLong("unzipped", -1) != 1; t++) {
            phone.pass(10);
        }
        assertEquals(1, prefs.getLong("unzipped", -1));
        assertTrue(new File(app.getFilesDir(), "inception_v3.tflite").exists());
    }

    @Test
    public void startScreenUploadsInfoAndATapStartsTheBenchmark() throws Exception {
        MainActivity main = (MainActivity) phone.open(new Intent(app, MainActivity.class));
        assertNotNull(main.findViewById(R.id.circleView).getAnimation());
        // The upload goes under BetaStart, and the .* leaves the middle path segment open.
        assertTrue(phone.waitForUpload("device_ram_available").matches("BetaStart/.*/device_ram_available = 3072"));

        main.findViewById(R.id.imageView).performClick();
        IntermediateActivity benchmark = phone.waitFor(IntermediateActivity.class);
        assertTrue(main.isDestroyed());
        // The benchmark thread is stopped so it cannot keep running once the test ends.
        benchmark.benchmarkThread.interrupt();
    }

    @Test
    public void startScreenOpensTheResultsWhenTestsOneToFiveHaveResults() throws Exception {
        for (int i = 1; i < 6; i++) {
            // test_3 is stored as 0, a failed time, and that still counts as a result. test_0 is
            // never set, and the start screen still opens the results.
            prefs.edit().putLong("test_" + i, i == 3 ? 0 : 1000).apply();
        }
        Activity main = phone.open(new Intent(app, MainActivity.class));
        phone.waitFor(ResultsActivity.class);
        assertTrue(main.isDestroyed());
    }

    @Test
    public void everyVolumeDownPressFromTheFortiethOpensTheResults() throws Exception {
        Activity main = phone.open(new Intent(app, MainActivity.class));
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        for (int i = 0; i < 39; i++) {
            main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, press);
        }
        // The volume-up press neither counts toward the 40 presses nor resets the count, because
        // the next two down presses are the 40th and 41st.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, press);
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, press);
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, press);
        // Each press from the 40th on starts its own results intent, so two are queued and both
        // are read.
        for (int i = 0; i < 2; i++) {
            assertEquals(ResultsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
