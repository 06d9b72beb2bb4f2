/*
 * Computes an overall device score from per-test times kept in the "scores" preferences and shows
 * it with a description and an optional accelerator hint. onCreate reads test_0 to test_5 and adds
 * a score for each of tests 1 to 5 that has a positive value. It then picks one description by
 * score range and compares test_0 with test_1 to choose the hint. The buttons only start other
 * activities, and the comparison one passes totalScore along. Last, a one-time background task is
 * started, guarded by the "results_sent" flag in the same preferences.
 */
package org.evnoza.beta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResultsActivity extends Activity {

    TextView scoreView;
    TextView descriptionView;
    TextView acceleratorStatusView;
    ImageView detailedScoresView;
    LinearLayout scoresView;
    ImageButton comparisonButton;
    ImageButton restartButton;
    ImageButton projectButton;
    ImageButton aboutButton;
    /**
     * Filled only in onCreate, which finishes before any click can reach the comparison listener
     * that reads it.
     */
    int totalScore = 0;
    SharedPreferences preferences;
    /**
     * One params object shared by both hint blocks: its weight is set, copied for the status view,
     * then set to 10 and given to descriptionView itself.
     */
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Numerators for tests 1 to 4, indexed by test number; slot 0 is never read because test_0 is
     * not scored.
     */
    int[] referenceTimes = {0, 350858, 117022, 661868, 593044};

    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.startTestTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        this.scoreView = (TextView) findViewById(R.id.scoreView);
        this.descriptionView = (TextView) findViewById(R.id.descriptionView);
        this.acceleratorStatusView = (TextView) findViewById(R.id.acceleratorStatusView);
        this.detailedScoresView = (ImageView) findViewById(R.id.detailedScoresView);
        this.scoresView = (LinearLayout) findViewById(R.id.scoresView);
        this.comparisonButton = (ImageButton) findViewById(R.id.comparisonButton);
        this.restartButton = (ImageButton) findViewById(R.id.restartButton);
        this.projectButton = (ImageButton) findViewById(R.id.projectButton);
        this.aboutButton = (ImageButton) findViewById(R.id.aboutButton);

        preferences = getSharedPreferences("scores", MODE_PRIVATE);
        long testScore0 = preferences.getLong("test_0", -1);
        long testScore1 = preferences.getLong("test_1", -1);
        long testScore2 = preferences.getLong("test_2", -1);

        // if test 2 failed, also mark test 5 as failed
        if (testScore2 == 0)  preferences.edit().putLong("test_5", 0).apply();

        // SharedPreferences.apply updates the in-memory values at once, so this loop already sees
        // the test_5 value of 0 written above, and test 5 then adds nothing.
        for (int i = 0;i < 6; ++i) {
            long testTime = preferences.getLong("test_" + String.valueOf(i), -1);
            Log.d("Test " +  String.valueOf(i), String.valueOf(testTime));

            // do not count the first test
            if (testTime > 0 && i > 0) {

                if (i < 5) {
                    // Tests 1 to 4 score inversely to their time, truncated: a test_1 time of 1000
                    // gives 350858 / 1000 = 350.858, so 350 points.
                    totalScore += (int)((double)referenceTimes[i] / testTime);
                }
                else {
                    // Test 5 instead grows quadratically with its stored value: a value of 3 gives
                    // 3 * 3 * 2.166 = 19.494, so 19 points.
                    totalScore += (int)(testTime * testTime * 2.166);
                }

            }
        }
        this.scoreView.setText(String.valueOf(totalScore));

        // Description by score range
        if (totalScore <= 0)  this.descriptionView.setText("All tests failed. Maybe because your \n device is too smart to run them. \n Watch out for it");
        // The ranges in this chain are contiguous and never overlap, so exactly one text is set; a
        // total of exactly 20 falls in this range and 21 in the next.
        if (totalScore > 0 && totalScore <= 20) this.descriptionView.setText("NOKIA 3310, is it you?");
        if (totalScore > 20 && totalScore <= 80) this.descriptionView.setText("Where did you find this dinosaur?");
        if (totalScore > 80 && totalScore <= 200) this.descriptionView.setText("Low Performance \n You can read about AI from your device..");
        if (totalScore > 200 && totalScore <= 800) this.descriptionView.setText("Low Performance \n You can run only simple AI-based apps");
        if (totalScore > 800 && totalScore <= 1500) this.descriptionView.setText("Medium Performance \n You can run lightweight AI-based apps.");
        if (totalScore > 1500 && totalScore <= 2500) this.descriptionView.setText("Good Performance \n You are almost ready for AI-based apps");
        if (totalScore > 2500 && totalScore <= 4500) this.descriptionView.setText("Good Performance \n You are ready for AI-based apps");
        if (totalScore > 4500 && totalScore <= 8000) this.descriptionView.setText("Great Performance! \n You are ready for AI on mobile");
        if (totalScore > 8000 && totalScore <= 12000) this.descriptionView.setText("That's impressive...");
        if (totalScore > 12000 && totalScore <= 20000) this.descriptionView.setText("Your Device is a MONSTER...");
        if (totalScore > 20000 && totalScore <= 100000) this.descriptionView.setText("Are you running Android \n on a Desktop GPU?");
        if (totalScore > 100000 && totalScore <= 200000) this.descriptionView.setText("Wow, are you running Android \n on Nvidia TITAN X?");
        if (totalScore > 200000) this.descriptionView.setText("We are impressed... Is it legal?");

        // Compares the raw times of test_0 and test_1; a failed (0) or missing (-1) time gives no
        // hint. The first hint needs test_0 to be more than 1.5 times test_1 and test_0 to be under
        // 8000.
        if (1.5*testScore1 < testScore0 && testScore0 < 8000 && testScore1 > 0){
            // The copy constructor gives the status view its own params with weight 4, so setting
            // the weight to 10 next changes only what descriptionView gets.
            this.layoutParams.weight = 4;
            this.acceleratorStatusView.setText("\u2713  Your device has enabled AI Accelerator");
            this.acceleratorStatusView.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            this.acceleratorStatusView.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
            this.layoutParams.weight = 10;
            this.descriptionView.setLayoutParams(this.layoutParams);
        }
        // Needs test_0 below 0.8 times test_1 with both positive, e.g. 700 against 1000. This
        // cannot hold together with the first hint, which needs test_0 above 1.5 times test_1, so
        // at most one hint is shown.
        if (testScore0 < 0.8*testScore1 && testScore1 > 0 && testScore0 > 0) {
            this.acceleratorStatusView.setText("\u26a0 It looks like your device has an AI Accelerator, \n but it lacks the appropriate drivers for using it");
            this.acceleratorStatusView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            // Same copy-then-reset steps as the first hint, with weight 2 for the status view.
            this.layoutParams.weight = 2;
            this.acceleratorStatusView.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
            this.layoutParams.weight = 10;
            this.descriptionView.setLayoutParams(this.layoutParams);
        }

        this.aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ResultsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        // The whole scoresView layout, not a button, opens the per-test breakdown.
        this.scoresView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ResultsActivity.this, ShowScoresActivity.class);
                startActivity(intent);
            }
        });

        this.restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ResultsActivity.this, IntermediateActivity.class);
                startActivity(intent);
            }
        });

        this.projectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // ACTION_VIEW with the browsable category hands the page to a browser app.
                intent.setData(Uri.parse("http://project.example/tests.html"));

                startActivity(intent);
            }
        });

        this.comparisonButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ResultsActivity.this, ComapreScoresActivity.class);
                // The score travels as a String extra, not an int.
                intent.putExtra("score", String.valueOf(totalScore));

                startActivity(intent);
            }
        });

        try {
            // The flag is stored before the task is started, so the task runs at most once while
            // the flag stays stored; any exception here is swallowed and the screen still shows.
            if (preferences.getLong("results_sent", -1) == -1) {
                preferences.edit().putLong("results_sent", 1).apply();
                ConnectToServer connectToServer = new ConnectToServer(this);
                connectToServer.execute("scores");
            }
        }catch (Exception e) {}
    }
}
