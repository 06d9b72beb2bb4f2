/*
 * Shows a static about screen by applying a theme and then inflating its layout in onCreate.
 */
package org.evnoza.beta;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells what the benchmark measures.
 */
public class AboutActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the window and
        // inflated views use it.
        setTheme(R.style.startTestTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
