/*
 * Robolectric tests of the results screen and the screens it opens, all driven by the "scores"
 * preferences that the activities read. Each test seeds test_0 to test_5 and the results_sent
 * flag, opens an activity, and checks the texts it shows or the intents it starts. Uploads are
 * checked through the log lines that database writes leave under the tag FirebaseDatabase. The
 * score and verdict cases pin exact totals, so a change to the scoring formula must update these
 * numbers.
 */
package org.evnoza.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The results, the detailed scores, the about and compare screens, and the upload of the scores.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activities under test read this same preference file, so whatever the tests put here is
     * what the screens show.
     */
    final SharedPreferences prefs = app.getSharedPreferences("scores", Context.MODE_PRIVATE);

    /** Stores test_0, test_1, ... (-1 leaves one out), marks them sent and opens the results. */
    ResultsActivity results(long... times) {
        // Clearing first matters because one test calls this helper several times, and a time left
        // over from an earlier call would change the total. Setting results_sent to 1 keeps the
        // opened screen from uploading; the upload test sets it to -1 to trigger one.
        prefs.edit().clear().putLong("results_sent", 1).apply();
        for (int i = 0; i < times.length; i++) {
            // The index still advances on a skipped time, so results(-1, 3508) stores only test_1.
            if (times[i] != -1) {
                prefs.edit().putLong("test_" + i, times[i]).apply();
            }
        }
        // setup() takes the activity through create, start and resume, so its views are filled
        // before the asserts read them.
        return Robolectric.buildActivity(ResultsActivity.class).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Explicit intents give the short class name, such as ".AboutActivity". The project link opens
     * through an intent with only a URL, so the data string is returned instead.
     */
    String started(View button) {
        button.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getShortClassName();
    }

    @Test
    public void resultsShowTheTotalAndVerdictAndTheirButtonsOpenTheOtherScreens() {
        // 100 + 117 + 330 + 593 points for the times, and 10 * 10 * 2.166 = 216 for the memory.
        ResultsActivity results = results(3000, 3508, 1000, 2000, 1000, 10);
        // Summing the parts in the comment above gives 100 + 117 + 330 + 593 + 216 = 1356.
        assertEquals("1356", text(results, R.id.scoreView));
        assertEquals("Medium Performance \n You can run lightweight AI-based apps.", text(results, R.id.descriptionView));
        // Here the first time, 3000, is below the second, 3508, yet no hint is shown.
        assertEquals("", text(results, R.id.acceleratorStatusView));

        assertEquals(".AboutActivity", started(results.aboutButton));
        assertEquals(".ShowScoresActivity", started(results.scoresView));
        assertEquals(".IntermediateActivity", started(results.restartButton));
        assertEquals("http://project.example/tests.html", started(results.projectButton));
        // The comparison intent is read directly because its score travels as the String extra
        // "score", the same key that the compare screen reads.
        results.comparisonButton.performClick();
        assertEquals("1356", shadowOf(app).getNextStartedActivity().getStringExtra("score"));
    }

    @Test
    public void theVerdictFollowsTheScoreBands() {
        // Only the first 16 characters are compared, the length of "All tests failed".
        assertEquals("All tests failed", text(results(-1, 0, -1, 0), R.id.descriptionView).substring(0, 16));
        assertEquals("NOKIA 3310, is it you?", text(results(-1, 17542), R.id.descriptionView));
        assertEquals("Where did you find this dinosaur?", text(results(-1, 16707), R.id.descriptionView));
        // The totals 1499 and 1505 sit one millisecond apart and fall in different bands, which
        // pins the edge between the Medium band and the band above it.
        assertEquals("1499", text(results(-1, 234), R.id.scoreView));
        assertTrue(text(results(-1, 234), R.id.descriptionView).startsWith("Medium"));
        assertEquals("1505", text(results(-1, 233), R.id.scoreView));
        assertTrue(text(results(-1, 233), R.id.descriptionView).endsWith("almost ready for AI-based apps"));
        assertEquals("We are impressed... Is it legal?", text(results(-1, 1), R.id.descriptionView));
    }

    @Test
    public void theAcceleratorHintComparesTheFirstTwoTimes() {
        // The hint depends only on test_0 against test_1. A ratio of 2 (6000 against 3000) gives
        // the enabled hint, a ratio of 3 gives none, and a first time below the second gives the
        // driver hint.
        assertTrue(text(results(6000, 3000), R.id.acceleratorStatusView).endsWith("has enabled AI Accelerator"));
        assertEquals("", text(results(9000, 3000), R.id.acceleratorStatusView));
        assertTrue(text(results(2000, 3000), R.id.acceleratorStatusView).endsWith("appropriate drivers for using it"));
        // A failed or missing time gives no hint.
        assertEquals("", text(results(3000, 0), R.id.acceleratorStatusView));
        assertEquals("", text(results(-1, 3000), R.id.acceleratorStatusView));
    }

    @Test
    public void theResultsAreUploadedOnlyWhenNotYetSent() throws Exception {
        Phone phone = new Phone(10, 4096, 3072);
        results(-1, 3508);
        phone.pass(500);
        // Because the helper marked the results as sent, no write reaches the log even after 500
        // ms.
        assertTrue(ShadowLog.getLogsForTag("FirebaseDatabase").isEmpty());

        // The value -1 marks the results as not sent, so opening the screen again starts an
        // upload.
        prefs.edit().putLong("results_sent", -1).apply();
        phone.open(new Intent(app, ResultsActivity.class));
        // The .* leaves the middle path segment open.
        assertTrue(phone.waitForUpload("total_score").matches("BetaScores/.*/total_score = 100"));
        // test_0 was never stored, so it is uploaded as -1.
        assertTrue(phone.waitForUpload("test_0").endsWith(" = -1"));
        // There is no internet here, so the results count as not sent.
        for (int t = 0; t < 500 && prefs.getLong("results_sent", 0) != -1; t++) {
            phone.pass(10);
        }
        // The flag ends at -1, so the next opening of the results would try the upload again.
        assertEquals(-1, prefs.getLong("results_sent", 0));
    }

    @Test
    public void detailedScoresShowEachTimeAndScore() {
        // test_0 is not stored here, and the total 737 is 351 + 117 + 53 + 0 + 216 over the five
        // rows shown.
        prefs.edit().putLong("test_1", 999).putLong("test_2", 1000).putLong("test_3", 12345)
                .putLong("test_4", 0).putLong("test_5", 10).apply();
        Activity scores = Robolectric.buildActivity(ShowScoresActivity.class).setup().get();
        int[] timeViews = {R.id.ms_1, R.id.ms_2, R.id.ms_3, R.id.ms_4, R.id.ms_5};
        int[] scoreViews = {R.id.score_1, R.id.score_2, R.id.score_3, R.id.score_4, R.id.score_5};
        // Times under a second show as ms, and from 1000 ms they show as seconds with one decimal,
        // so 12345 becomes "12.3s". A 0 shows as "-" and scores 0. test_5 shows in pixels, so 10
        // becomes "1000 px" and scores 216, as it does in the first test.
        String[] times = {"999 ms", "1.0s", "12.3s", "-", "1000 px"};
        String[] points = {"351", "117", "53", "0", "216"};
        for (int i = 0; i < 5; i++) {
            assertEquals(times[i], text(scores, timeViews[i]));
            assertEquals(points[i], text(scores, scoreViews[i]));
        }
        assertEquals("737", text(scores, R.id.total_score));
    }

    @Test
    public void aboutTellsWhatTheBenchmarkMeasures() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // RunApp.texts joins the text of every non-empty TextView under the given view.
        assertTrue(RunApp.texts(about.getWindow().getDecorView()).contains("neural networks"));
    }

    @Test
    public void compareListsTheTotalAmongTheReferences() {
        Activity compare = Robolectric.buildActivity(ComapreScoresActivity.class,
                new Intent().putExtra("score", "1000")).setup().get();
        LinearLayout list = compare.findViewById(R.id.scoresList);
        // The device's own row is placed by its score, so 1000 lands at index 8, between Medium
        // 1500 and Simple 800, in a list that runs from highest to lowest.
        assertEquals(13, list.getChildCount());
        assertEquals("Titan: 200000", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Medium: 1500", ((TextView) list.getChildAt(7)).getText().toString());
        assertEquals(Build.MODEL + ": 1000", ((TextView) list.getChildAt(8)).getText().toString());
        assertEquals("Simple: 800", ((TextView) list.getChildAt(9)).getText().toString());
    }
}
