package org.evnoza.beta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a phone would, from the launcher's SplashActivity to the results screen, with
 * 4096 MB of memory of which 3072 MB are free, taps the start image and lets the whole benchmark
 * run at about real speed (some three minutes). It prints each screen as it opens, what was
 * uploaded and the stored results. The plain test run leaves it out; start it alone with
 * mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Phone phone = new Phone(1, 4096, 3072) {
            @Override
            void opened(Activity activity) {
                System.out.println("== " + activity.getClass().getSimpleName() + " " + texts(activity.getWindow().getDecorView()));
            }
        };
        phone.patience = 600000;
        phone.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        MainActivity main = phone.waitFor(MainActivity.class);
        System.out.println("-- tapping the start image");
        main.findViewById(R.id.imageView).performClick();
        ResultsActivity results = phone.waitFor(ResultsActivity.class);
        // The upload runs in the background.
        phone.pass(3000);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseDatabase")) {
            System.out.println("uploaded: " + item.msg);
        }
        SharedPreferences prefs = results.getSharedPreferences("scores", Context.MODE_PRIVATE);
        for (int i = 0; i < 6; i++) {
            System.out.println("test_" + i + " = " + prefs.getLong("test_" + i, -1));
        }
        System.out.println("total: " + results.scoreView.getText());
        System.out.println("verdict: " + results.descriptionView.getText());
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : "[" + text + "] ";
        }
        String texts = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return texts;
    }
}
