/*
 * Runs the benchmark as six fixed steps on a background thread, with intro screens faded in and
 * out on the UI thread between them. For each step the thread shows a screen and checks free
 * memory. It then either records a fallback score or starts a test activity for a result, and
 * polls the volatile running flag until onActivityResult or the low-memory path clears it. Steps
 * begin only once the "unzipped" score key is set. After the last step the scores go to
 * ConnectToServer and ResultsActivity opens. Interrupting the thread, as onDestroy and aborting
 * results do, ends the run, because run() catches the InterruptedException.
 */
package org.evnoza.beta;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import org.evnoza.beta.env.ImageUtils;

public class IntermediateActivity extends Activity {

  /**
   * Runs start_benchmark. The sleep calls made through it are the static Thread.sleep, so they
   * pause whichever thread calls them; here that is always this thread, because launchAndWait and
   * start_benchmark are only reached from its run().
   */
  Thread  benchmarkThread   = null;
  Intent  nextIntent;
  ImageView imageView;
  Bitmap  bitmap;
  /**
   * Refilled by activityManager.getMemoryInfo before each step, so availMem reflects the moment of
   * that step.
   */
  MemoryInfo mi;
  ActivityManager activityManager;
  SharedPreferences scoresPrefs;
  /**
   * Set true by start_benchmark before each step, and cleared by onActivityResult, its posted
   * runnable, or the low-memory path in launchAndWait. It is volatile so that the benchmark
   * thread's polling sees writes made on the UI thread.
   */
  volatile Boolean running  = false;
  /**
   * Free memory in whole MB measured before the latest step, e.g. 3221225472 bytes available /
   * 1048576 = 3072.
   */
  int maxRam = 0;
  int timeLimit = 30;

  /**
   * Fades the bitmap in over 750 ms, holds it, fades it out over 500 ms starting at delay ms, then
   * clears the image. With delay 4000 the image is gone by 4500 ms, so the callers' sleeps of
   * delay + 1250 ms (5250, 3250, 6250) outlast it.
   */
  private void fadeOutAndHideImage(final ImageView img, final Bitmap bitmap, final int delay) {

    img.setVisibility(View.INVISIBLE);
    img.setImageBitmap(bitmap);

    final Animation fadeIn  = new AlphaAnimation(0, 1);
    fadeIn.setInterpolator(new DecelerateInterpolator());
    fadeIn.setDuration(750);

    final Animation fadeOut = new AlphaAnimation(1, 0);
    fadeOut.setInterpolator(new AccelerateInterpolator());
    fadeOut.setStartOffset(delay);
    fadeOut.setDuration(500);
    fadeOut.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation) {
        // Resource id 0 leaves the view with no drawable, so the faded image does not show again
        // once the animation stops applying its alpha.
        img.setImageResource(0);
      }
      public void onAnimationRepeat(Animation animation) {
      }
      public void onAnimationStart(Animation animation) {
      }
    });

    // Passing false keeps each child's own interpolator rather than one shared by the set. Both
    // children start with the set, and the fade-out's start offset places it after the hold.
    AnimationSet animation = new AnimationSet(false);
    animation.addAnimation(fadeIn);
    animation.addAnimation(fadeOut);
    animation.setRepeatCount(1);

    img.startAnimation(animation);
  }

  /**
   * Runs one step on the benchmark thread: it shows screen_<step>, waits out its animation, then
   * launches that step's test activity with request code 1 and leaves running true for
   * onActivityResult to clear. If under 200 MB is free, it shows the error screen, stores a score
   * instead and clears running itself, so that start_benchmark moves on to the next step. All
   * extras are strings; MemTestActivity, for one, keeps its own default when img_delay is empty.
   */
  private void launchAndWait(final int step) throws InterruptedException {
    Intent intent;
    switch (step) {
      case 0:
        bitmap = ImageUtils.getBitmapFromAsset(this, "screens/screen_0.jpg");
        updateBitmap(bitmap, 4000);
        benchmarkThread.sleep(5250);
        activityManager.getMemoryInfo(mi);
        // E.g. 209715200 bytes / 1048576 = 200 MB is just enough to launch; 199 MB or less takes
        // the error path.
        maxRam =(int) (mi.availMem/(1024*1024));
        Log.d("MaxRam", String.valueOf(maxRam));
        if (maxRam < 200) {
          bitmap = ImageUtils.getBitmapFromAsset(this, "screens/error.jpg");
          updateBitmap(bitmap, 2000);
          benchmarkThread.sleep(3250);
          scoresPrefs.edit().putLong("test_1", 0).apply();
          running = false;
        } else {
          intent = new Intent(this, ClassifyActivity.class);
          intent.putExtra("model", "inception_v3.tflite");
          intent.putExtra("labels", "imagenet_labels.txt");
          intent.putExtra("image_size", "346");
          intent.putExtra("image_num", "36");
          intent.putExtra("image_dir", "task_0/");
          intent.putExtra("use_custom_labels", "");
          intent.putExtra("time_limit", "30");
          intent.putExtra("id", "0");
          // Request code 1 is the only one onActivityResult accepts; any other code ends the run.
          startActivityForResult(intent, 1);
        }
        break;
      case 1:
        bitmap = ImageUtils.getBitmapFromAsset(this, "screens/screen_1.jpg");
        updateBitmap(bitmap, 4000);
        benchmarkThread.sleep(5250);
        activityManager.getMemoryInfo(mi);
        maxRam =(int) (mi.availMem/(1024*1024));
        Log.d("MaxRam", String.valueOf(maxRam));
        if (maxRam < 200) {
          bitmap = ImageUtils.getBitmapFromAsset(this, "screens/error.jpg");
          updateBitmap(bitmap, 2000);
          benchmarkThread.sleep(3250);
          scoresPrefs.edit().putLong("test_1", 0).apply();
          running = false;
        } else {
          intent = new Intent(this, ClassifyActivity.class);
          intent.putExtra("model", "inception_v3.tflite");
          intent.putExtra("labels", "imagenet_labels.txt");
          intent.putExtra("image_size", "346");
          intent.putExtra("image_num", "33");
          intent.putExtra("image_dir", "task_1/");
          intent.putExtra("use_custom_labels", "");
          intent.putExtra("time_limit", "40");
          intent.putExtra("id", "1");
          startActivityForResult(intent, 1);
        }
        break;
      case 2:
        bitmap = ImageUtils.getBitmapFromAsset(this, "screens/screen_2.jpg");
        updateBitmap(bitmap, 4000);
        benchmarkThread.sleep(5250);
        activityManager.getMemoryInfo(mi);
        maxRam =(int) (mi.availMem/(1024*1024));
        Log.d("MaxRam", String.valueOf(maxRam));
        if (maxRam < 200) {
          bitmap = ImageUtils.getBitmapFromAsset(this, "screens/error.jpg");
          updateBitmap(bitmap, 2000);
          benchmarkThread.sleep(3250);
          scoresPrefs.edit().putLong("test_2", 0).apply();
          running = false;
        } else {
          intent = new Intent(this, EnhanceActivity.class);
          intent.putExtra("model", "srcnn_200.tflite");
          intent.putExtra("labels", "paintings.txt");
          intent.putExtra("image_size", "200");
          intent.putExtra("image_num", "37");
          intent.putExtra("image_dir", "task_2/");
          intent.putExtra("time_limit", "30");
          intent.putExtra("font_size", "");
          intent.putExtra("img_delay", "");
          intent.putExtra("id", "2");
          startActivityForResult(intent, 1);
        }
        break;
      case 3:
        bitmap = ImageUtils.getBitmapFromAsset(this, "screens/screen_3.jpg");
        updateBitmap(bitmap, 4000);
        benchmarkThread.sleep(5250);
        activityManager.getMemoryInfo(mi);
        maxRam =(int) (mi.availMem/(1024*1024));
        Log.d("MaxRam", String.valueOf(maxRam));
        if (maxRam < 200) {
          bitmap = ImageUtils.getBitmapFromAsset(this, "screens/error.jpg");
          updateBitmap(bitmap, 2000);
          benchmarkThread.sleep(3250);
          scoresPrefs.edit().putLong("test_3", 0).apply();
          running = false;
        } else {
          intent = new Intent(this, EnhanceActivity.class);
          intent.putExtra("model", "vgg_sr.tflite");
          intent.putExtra("labels", "disney.txt");
          intent.putExtra("image_size", "192");
          intent.putExtra("image_num", "59");
          intent.putExtra("image_dir", "task_3/");
          intent.putExtra("time_limit", "50");
          intent.putExtra("font_size", "31");
          intent.putExtra("img_delay", "");
          intent.putExtra("id", "3");
          startActivityForResult(intent, 1);
        }
        break;
      case 4:
        bitmap = ImageUtils.getBitmapFromAsset(this, "screens/screen_4.jpg");
        updateBitmap(bitmap, 4000);
        benchmarkThread.sleep(5250);
        activityManager.getMemoryInfo(mi);
        maxRam =(int) (mi.availMem/(1024*1024));
        Log.d("MaxRam", String.valueOf(maxRam));
        if (maxRam < 200) {
          bitmap = ImageUtils.getBitmapFromAsset(this, "screens/error.jpg");
          updateBitmap(bitmap, 2000);
          benchmarkThread.sleep(3250);
          scoresPrefs.edit().putLong("test_4", 0).apply();
          running = false;
        } else {
          intent = new Intent(this, SegmentActivity.class);
          intent.putExtra("model", "meizu.tflite");
          intent.putExtra("image_size", "128");
          intent.putExtra("image_num", "13");
          intent.putExtra("image_dir", "task_4/");
          intent.putExtra("time_limit", "30");
          intent.putExtra("img_delay", "1000");
          intent.putExtra("id", "4");
          startActivityForResult(intent, 1);
        }
        break;
      case 5:
        bitmap = ImageUtils.getBitmapFromAsset(this, "screens/screen_5.jpg");
        updateBitmap(bitmap, 4000);
        benchmarkThread.sleep(5250);
        activityManager.getMemoryInfo(mi);
        maxRam =(int) (mi.availMem/(1024*1024));
        // Test 5 gets 2 before the memory check, so that key holds 2 unless MemTestActivity writes
        // a higher level for id 5 as it finishes levels.
        scoresPrefs.edit().putLong("test_5", 2).apply();
        if (maxRam < 200) {
          bitmap = ImageUtils.getBitmapFromAsset(this, "screens/error.jpg");
          updateBitmap(bitmap, 2000);
          benchmarkThread.sleep(3250);
          scoresPrefs.edit().putLong("test_5", 2).apply();
          running = false;
        } else {
          // An extra warning screen shows for 5000 ms before the memory test, and the 6250 ms
          // sleep waits it out.
          bitmap = ImageUtils.getBitmapFromAsset(this, "screens/last_warning.jpg");
          updateBitmap(bitmap, 5000);
          benchmarkThread.sleep(6250);
          intent = new Intent(this, MemTestActivity.class);
          intent.putExtra("model", "srcnn_200.tflite");
          intent.putExtra("image_size", "224");
          intent.putExtra("image_num", "20");
          intent.putExtra("image_dir", "task_5/");
          intent.putExtra("font_size", "");
          // 700 ms pause between memory-test levels, the same as MemTestActivity's default.
          intent.putExtra("img_delay", "700");
          intent.putExtra("id", "5");
          startActivityForResult(intent, 1);
        }
        break;
    }
  }

  /**
   * Drives the whole run on the benchmark thread. Any sleep interrupted here throws
   * InterruptedException, which ends the run without sending scores or opening results.
   */
  private void start_benchmark() throws InterruptedException {

    //wait 1 sec
    benchmarkThread.sleep(1000);

    bitmap = ImageUtils.getBitmapFromAsset(this, "screens/warning.jpg");
    updateBitmap(bitmap, 4000);
    benchmarkThread.sleep(5250);

    // An absent key reads as -1, so this waits, polling every 500 ms, until the key is written
    // with any other value.
    while (scoresPrefs.getLong("unzipped", -1)==-1) {
      benchmarkThread.sleep(500);
    }

    for (int step = 0; step < 6; step++) {
      // Set before the launch rather than after, so that a result arriving quickly clears it after
      // this write; the wait below then cannot miss that result.
      running = true;
      launchAndWait(step);
      // Polls every 500 ms; the result handler or the low-memory path in launchAndWait ends the
      // wait.
      while (running) {
        benchmarkThread.sleep(500);
      }
    }

    // Marks the scores as sent before handing "scores" to ConnectToServer. finish() then removes
    // this screen, so back does not return to a finished run.
    scoresPrefs.edit().putLong("results_sent", 1).apply();
    new ConnectToServer(this).execute("scores");
    nextIntent = new Intent(this, ResultsActivity.class);
    startActivity(nextIntent);
    finish();
  }

  @Override
  protected void onActivityResult(
          final int requestCode, final int resultCode, final Intent data) {
    // Runs on the UI thread when a launched test returns.
    if (requestCode == 1) {
      // -100 doubles as the abort code. A missing result extra, a non-number, or a returned "-100"
      // (which MemTestActivity sends when paused) all end the run by interrupting the benchmark
      // thread and finishing.
      int score = -100;
      try {
        score = Integer.valueOf(data.getStringExtra("result"));
      } catch (Exception e) {
        benchmarkThread.interrupt();
        finish();
      }
      if ( score == -100) {
        benchmarkThread.interrupt();
        finish();
        return;
      }
      // Any other negative result names the failed test by its magnitude, e.g. "-3" marks test_3
      // as 0.
      if (score < 0) {
        final int failedTest = -score;
        // After 5250 ms, posted so that the UI thread does not wait, the error screen shows, the
        // test is marked failed and the benchmark thread goes on.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            bitmap = ImageUtils.getBitmapFromAsset(IntermediateActivity.this, "screens/error.jpg");
            updateBitmap(bitmap, 4000);
            scoresPrefs.edit().putLong("test_" + String.valueOf(failedTest), 0).apply();
            running = false;
          }
        }, 5250);
        return;
      }
      // A zero or positive result counts as success, and clearing running lets the benchmark
      // thread start the next step; the score itself is not stored here.
      running = false;
    } else {
      // A result with any other request code ends the run.
      benchmarkThread.interrupt();
      finish();
    }

  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.intermediateTheme);
    super.onCreate(savedInstanceState);
    // Keeps the display on while this screen shows, since the run spends long stretches sleeping
    // and polling.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_intermediate);
    mi = new MemoryInfo();
    activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

    // The "scores" file is shared with MainActivity and MemTestActivity, which read and write the
    // same test_<n> keys.
    scoresPrefs = getSharedPreferences("scores", MODE_PRIVATE);

    imageView = (ImageView) findViewById(R.id.imageView);
    // Started last, after every field it reads has been set.
    benchmarkThread = new Thread() {
      @Override
      public void run() {
        try {
          start_benchmark();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    };
    benchmarkThread.start();
  }

  /**
   * Ends the run, so that no further step is launched for a screen that is gone.
   */
  @Override
  protected void onDestroy() {
    benchmarkThread.interrupt();
    super.onDestroy();
  }

  /**
   * Posts to the UI thread, because the callers run on the benchmark thread and views may only be
   * changed on the UI thread.
   */
  public void updateBitmap(final Bitmap imgBitmap, final int delay) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        fadeOutAndHideImage(imageView, imgBitmap, delay);
      }
    });
  }
}
