/*
 * Shows the score and time of each of tests 1 to 5 from the "scores" preferences, plus their
 * total. A test with a positive stored value is scored with the same formulas as ResultsActivity.
 * Any other test shows a score of 0 and adds nothing.
 */
package org.evnoza.beta;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Vector;

public class ShowScoresActivity extends Activity {

    SharedPreferences preferences;
    int totalScore = 0;
    /**
     * Same numerators as ResultsActivity, by test number; slot 0 is unused.
     */
    int[] referenceTimes = {0, 350858, 117022, 661868, 593044};
    /**
     * Index i-1 holds the views for test i.
     */
    Vector<TextView> scoreViews = new Vector<TextView>();
    Vector<TextView> msViews = new Vector<TextView>();

    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.startTestTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_scores);
        preferences = getSharedPreferences("scores", MODE_PRIVATE);

        scoreViews.add((TextView) findViewById(R.id.score_1));
        scoreViews.add((TextView) findViewById(R.id.score_2));
        scoreViews.add((TextView) findViewById(R.id.score_3));
        scoreViews.add((TextView) findViewById(R.id.score_4));
        scoreViews.add((TextView) findViewById(R.id.score_5));
        msViews.add((TextView) findViewById(R.id.ms_1));
        msViews.add((TextView) findViewById(R.id.ms_2));
        msViews.add((TextView) findViewById(R.id.ms_3));
        msViews.add((TextView) findViewById(R.id.ms_4));
        msViews.add((TextView) findViewById(R.id.ms_5));

        for (int i = 1;i < 6; ++i) {
            long testTime = preferences.getLong("test_" + String.valueOf(i), -1);

            if (testTime > 0) {

                int score;

                if (i < 5) {
                    score = (int)((double)referenceTimes[i] / testTime);

                    // Below one second shows whole ms. From 10 s one decimal is kept, e.g. 12345
                    // gives 123 / 10 = 12.3s; in between two decimals are kept, e.g. 2345 gives
                    // 234 / 100 = 2.34s.
                    if(testTime < 1000)
                        msViews.get(i-1).setText(String.valueOf(testTime) + " ms");
                    else if(testTime >= 10000)
                        msViews.get(i-1).setText(String.valueOf(((int)(testTime/100))/10f) + "s");
                    else
                        msViews.get(i-1).setText(String.valueOf(((int)(testTime/10))/100f) + "s");

                    scoreViews.get(i-1).setText(String.valueOf(score));
                }
                else {
                    score = (int)(testTime * testTime * 2.166);
                    scoreViews.get(i-1).setText(String.valueOf(score));
                    // Test 5's value is shown times 100 with a px unit, e.g. 3 shows "300 px".
                    msViews.get(i-1).setText(String.valueOf(testTime * 100) + " px");
                }

                totalScore += score;
            }

            // A missing (-1) or 0 value leaves the time view as the layout sets it.
            if (testTime <= 0) {
                scoreViews.get(i-1).setText("0");
            }

        }
        ((TextView)findViewById(R.id.total_score)).setText(String.valueOf(totalScore));
    }
}
