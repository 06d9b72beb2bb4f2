package org.evnoza.beta;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lists reference totals from the highest down, with this device's total (the "score" extra) in
 * its place among them.
 */
public class ComapreScoresActivity extends Activity {

    LinearLayout scoresList;

    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.startTestTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_scores);
        scoresList = (LinearLayout) findViewById(R.id.scoresList);

        int score = Integer.valueOf(getIntent().getStringExtra("score"));
        // Both arrays run from the lowest total up.
        int[] referenceScores = getResources().getIntArray(R.array.reference_scores);
        String[] referenceNames = getResources().getStringArray(R.array.reference_names);

        // The device's row goes below every reference that scored more.
        int place = 0;
        for (int i = referenceScores.length - 1; i >= 0; i--) {
            addRow(referenceNames[i], referenceScores[i], -1);
            if (referenceScores[i] > score) {
                place++;
            }
        }
        addRow(Build.MODEL, score, place).setTextColor(getResources().getColor(R.color.own_score));
    }

    private TextView addRow(String name, int score, int index) {
        TextView row = new TextView(this);
        row.setText(name + ": " + String.valueOf(score));
        row.setTextSize(20);
        scoresList.addView(row, index);
        return row;
    }
}
