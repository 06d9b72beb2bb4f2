/*
 * Entry screen that chooses between showing results and starting a new run, based on the stored
 * scores. If test_1 to test_5 all hold a value, it goes straight to ResultsActivity. Otherwise it
 * hands "info" to ConnectToServer, pulses a circle, and waits for a tap on the image to start
 * IntermediateActivity.
 */
package org.evnoza.beta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class MainActivity extends Activity {

  SharedPreferences prefs;
  Boolean allTestsPassed = true;
  /**
   * Counts volume-down presses for onKeyDown. It is not saved, so it restarts at 0 with each new
   * instance.
   */
  int keyPresses = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    setTheme(R.style.startTestTheme);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    prefs = getSharedPreferences("scores", MODE_PRIVATE);

    // Checks only keys test_1 through test_5, so test_0 is never consulted; -1 is the default
    // returned for an absent key.
    for (int test = 1; test < 6; test++) {
      long score = prefs.getLong("test_" + String.valueOf(test), -1);
      if (score != -1) {
        Log.d("Test " + String.valueOf(test) + " passed, score", String.valueOf(score));
      } else {
        allTestsPassed = false;
        Log.d("Test " + String.valueOf(test) + " score", "n.a.");
      }
    }
    Log.d("Test passed", String.valueOf(allTestsPassed));
    if (allTestsPassed) {
      Intent results = new Intent(this, ResultsActivity.class);
      startActivity(results);
      finish();
    } else {

      new ConnectToServer(this).execute("info");

      Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
      ImageView circle = (ImageView) findViewById(R.id.circleView);

      circle.startAnimation(pulse);

      ImageView imageView = (ImageView) findViewById(R.id.imageView);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // what to do when the picture is clicked
          Intent benchmark = new Intent(MainActivity.this, IntermediateActivity.class);
          MainActivity.this.startActivity(benchmark);
          // finish() ends this screen so it is not left beneath the benchmark.
          MainActivity.this.finish();
        }
      });
    }

  }

  /**
   * Every key is consumed, including back. From the 40th volume-down press on, each press opens
   * the results screen again.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if  (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      keyPresses += 1;
      if (keyPresses > 39){
        Intent results = new Intent(this, ResultsActivity.class);
        startActivity(results);
      }
    }
    return true;
  }

}
