package org.evnoza.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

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

    @Test
    public void launchExtractsTheModelAndOpensTheStartScreen() throws Exception {
        Phone phone = new Phone(1, 4096, 3072);
        Activity splash = phone.open(new Intent(app, SplashActivity.class));
        phone.waitFor(MainActivity.class);
        assertTrue(splash.isDestroyed());
        assertTrue(new File(app.getFilesDir(), "inception_v3.tflite").exists());
        assertEquals(1, app.getSharedPreferences("scores", 0).getLong("unzipped", -1));
    }
}
