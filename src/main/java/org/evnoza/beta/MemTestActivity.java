/*
 * Stress-tests memory on a worker thread by enhancing ever larger frames, with one SRCNN model per
 * level. Level i uses a square of i*100 px, for i from 3 up to image_num, and each finished level
 * is stored as the test_<id> score. A Timer samples RAM every 200 ms, tracks peakRam for the
 * worker's estimate, refreshes the readouts and can end the activity early. The worker also stops
 * when its estimate leaves too little memory or a level fails. The result handed back is the test
 * id after a normal end, completedCount + 3 after an early stop, or "-100" when paused without
 * finishing.
 */
package org.evnoza.beta;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.evnoza.beta.env.ImageUtils;

public class MemTestActivity extends Activity {

  Enhancer    enhancer             = null;
  /**
   * Milliseconds taken by the last finished enhance. It stays 0 until the first finishes, which
   * keeps the watchdog's time check off.
   */
  long        lastEnhanceDuration  = 0;
  /**
   * Levels finished so far, counted from 0 even though levels begin at 3.
   */
  int         completedCount       = 0;
  Thread      worker               = null;
  int         imageSize            = 0;
  String      assetRoot            = "file:///android_asset/";
  ImageView   imageView            = null;

  TextView    labelView            = null;
  TextView    labelInfoView        = null;
  Bitmap      bitmap               = null;
  Bitmap      sourceBitmap         = null;
  Matrix      transformMatrix      = null;

  ActivityManager activityManager;
  ActivityManager.MemoryInfo memoryInfo;
  TextView    ramView;
  TextView    ramMbView;
  TextView    timeView;
  TextView    timerView;


  Timer timer  = new Timer();
  long  startTime = 0;
  /**
   * Highest used MB seen by the timer; the worker resets it to baseRam before the first level.
   */
  int   peakRam = 0;
  /**
   * Pause between levels, replaced by the img_delay extra when that extra is not empty.
   */
  int   delayMs = 700;
  /**
   * Cleared by onStop and onDestroy; the worker checks it before each level.
   */
  Boolean running  = true;
  int   testId;
  /**
   * Start of the running enhance. Between enhances it holds Long.MAX_VALUE, so the elapsed time
   * comes out negative and the watchdog's time check cannot trip.
   */
  long  enhanceStartTime  = 0;
  SharedPreferences prefs;
  String modelName;
  String imageDir;
  int imageCount;

  private Handler handler;
  /**
   * Created in onResume and quit in onPause, so it exists only while the activity is resumed.
   */
  private HandlerThread handlerThread;

  private void process_images() throws InterruptedException {
    startTime = SystemClock.uptimeMillis();

    final TimerTask tm = new TimerTask() {
      @Override
      public void run() {
        activityManager.getMemoryInfo(memoryInfo);

        // Used MB is total MB minus free MB, e.g. 4096 − 1024 = 3072.
        final int uRam = (int)(memoryInfo.totalMem/(1024 * 1024) - memoryInfo.availMem/(1024 * 1024));
        // Percent of RAM in use, e.g. 1 GB free of 4 GB gives 100 − 25 = 75.
        final int percent = (int) (100.0 - (double) memoryInfo.availMem/memoryInfo.totalMem*100.0);
        final int time = (int)((SystemClock.uptimeMillis() - startTime)/1000);

        if (uRam > peakRam) {
          peakRam = uRam;
        }

        // Ends the test early when less than 100 MB is free or an enhance runs more than 3.2 times
        // the previous one. E.g. a previous run of 2000 ms trips after 6400 ms. The result is
        // completedCount + 3, e.g. 2 done gives "5". The enhancer is closed only once the worker's
        // enhance has returned.
        if (memoryInfo.availMem/(1024 * 1024) < 100 || (lastEnhanceDuration > 0 && lastEnhanceDuration * 3.2 < (SystemClock.uptimeMillis() - enhanceStartTime))) {
          if (enhancer != null) {
            try {
              synchronized (enhancer) {
                enhancer.close();
              }
            } catch (Exception e) {

            }
          }
          Intent intent = new Intent();
          intent.putExtra("result", String.valueOf(completedCount + 3));
          intent.putExtra("model", modelName);
          setResult(RESULT_OK, intent);
          finish();
        }
        // Views can only be changed on the UI thread, so the computed values are posted there.
        runOnUiThread( new Runnable() {
          public void run() {
            ramView.setText("RAM: " + String.valueOf(percent) + "%");
            ramMbView.setText(String.valueOf(uRam) + "Mb");
            timerView.setText(String.valueOf(time) + "s");
            // Shown in whole seconds, e.g. 2750 ms shows "2s".
            timeView.setText(String.valueOf(lastEnhanceDuration/1000) + "s");
          }
        });
      }
    };
    // Takes the first sample at once, then one every 200 ms on the Timer's own thread, until
    // onStop or onDestroy cancels it.
    timer.scheduleAtFixedRate(tm, 0, 200);

    final String imgName = imageDir + "image.jpg";
    sourceBitmap = ImageUtils.getBitmapFromAsset(this, imgName);
    boolean failed = false;
    activityManager.getMemoryInfo(memoryInfo);
    // MB in use before any level; both the estimate and peakRam measure growth from this baseline.
    int baseRam = (int)(memoryInfo.totalMem/(1024 * 1024) - memoryInfo.availMem/(1024 * 1024));
    int totalRam = (int)(memoryInfo.totalMem/(1024 * 1024));
    peakRam = baseRam;
    // E.g. image_num 20 gives levels 3 to 20, squares of 300 to 2000 px.
    for (int i = 3; i < imageCount+1; i++) {

      if (!running || failed) {
        break;
      }
      // The estimate scales the growth so far by ((i+1)/i)² and adds 5%. E.g. total 4096 and base
      // 2048 give dRam 2048; with peakRam 2348 at i = 4, aRam = 300 × 1.05 × 25 / 16 ≈ 492, which
      // leaves 1556 > 100, so the level runs. If peakRam has not risen above baseRam at i = 3,
      // aRam is 0 and the level runs whenever dRam exceeds 100.
      final int dRam = totalRam - baseRam;
      //estimate a ram for the next level with 5% error:
      double aRam = (peakRam - baseRam) * 1.05 * (i+1)*(i+1)/(i*i);
      //stop unless more than 100 MB would stay free
      if (!(dRam - aRam > 100)) {
        break;
      }

      // These logs use integer arithmetic, unlike aRam, and leave out the 5%: 300 × 25 / 16 gives
      // 468.
      Log.d("RAM Estimation",String.valueOf(dRam-(peakRam-baseRam)*(i+1)*(i+1)/(i*i)));
      Log.d("RAM Estimation, %",String.valueOf((double)((peakRam-baseRam)*(i+1)*(i+1)/(i*i)+baseRam)/totalRam));

      try {
        // Frames are named by level, e.g. image_dir "task_5/" and i = 3 give "task_5/3_a.jpg".
        final String frameFileName1 = imageDir + String.valueOf(i) + "_a.jpg";
        bitmap = ImageUtils.getBitmapFromAsset(this, frameFileName1);
        updateBitmap(bitmap);
        updateLabel(String.valueOf(i*100) + " x " + String.valueOf(i*100) +" px");
        // Progress against image_num with integer division, e.g. i = 10 of 20 shows "50%".
        updateLabelInfo(String.valueOf(i*100/imageCount) + "%");
        imageSize = i*100;
        String srcnnFile = assetRoot + "srcnn_" + String.valueOf(imageSize) + ".tflite";
        enhancer = TFLiteImageEnhancer.create(this.getAssets(), srcnnFile, imageSize);
        // Scales from a 1000 × 1000 px source to the level's square, so a frame of that size fills
        // the input bitmap.
        transformMatrix = ImageUtils.getTransformationMatrix(1000, 1000,
                imageSize, imageSize,
                0, true);
        Bitmap inputBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inputBitmap);
        canvas.drawBitmap(bitmap, transformMatrix, null);
        enhanceStartTime = SystemClock.uptimeMillis();
        synchronized (enhancer) {
          enhancer.enhanceImage(inputBitmap);
        }
        // Shows the next level's frame once this enhance has returned.
        final String frameFileName2 = imageDir + String.valueOf(i+1) + "_a.jpg";
        bitmap = ImageUtils.getBitmapFromAsset(this, frameFileName2);
        updateBitmap(bitmap);

        lastEnhanceDuration = SystemClock.uptimeMillis() - enhanceStartTime;
        // The watchdog times only this span: the pause and the next level's setup do not count.
        enhanceStartTime = Long.MAX_VALUE;
        completedCount += 1;
        // Stores the level reached, e.g. finishing i = 7 under id 5 writes test_5 = 7, so the
        // saved score is the last finished level.
        prefs.edit().putLong("test_" + String.valueOf(testId), i).apply();
      } catch (Exception e) {
        failed = true;
      } finally {
        // Each level's model is released whether or not the level completed.
        if (enhancer != null) {
          enhancer.close();
          enhancer = null;
        }
      }
      // An interrupt here leaves process_images through InterruptedException, so the result below
      // is not set.
      worker.sleep(delayMs);
    }
    // A normal end returns the test id, e.g. "5", which IntermediateActivity treats as success
    // because it is not negative.
    Intent intent = new Intent();
    intent.putExtra("result", String.valueOf(testId));
    intent.putExtra("max_ram", "0");
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.MaterialTheme);
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_enhance);

    prefs = getSharedPreferences("scores", MODE_PRIVATE);

    memoryInfo = new ActivityManager.MemoryInfo();
    activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(memoryInfo);
    long availRam = memoryInfo.availMem/(1048576L);
    ramView = (TextView) findViewById(R.id.RAMView);
    ramMbView = (TextView) findViewById(R.id.RAMViewMB);
    timeView = (TextView) findViewById(R.id.TimeView);
    timerView = (TextView) findViewById(R.id.TimerView);

    modelName = getIntent().getStringExtra("model");
    String model_resolution = getIntent().getStringExtra("image_size");
    imageDir = getIntent().getStringExtra("image_dir");
    imageCount = Integer.valueOf(getIntent().getStringExtra("image_num"));
    String imgDelay = getIntent().getStringExtra("img_delay");
    testId =  Integer.valueOf(getIntent().getStringExtra("id"));

    // An empty img_delay keeps the 700 ms default.
    if (!imgDelay.equals("")) {
      delayMs = Integer.valueOf(imgDelay);
    }

    imageSize = Integer.valueOf(model_resolution);
    imageView = (ImageView) findViewById(R.id.imageView);

    labelView = (TextView) findViewById(R.id.labelsView);
    labelInfoView = (TextView) findViewById(R.id.labelsInfoView);

    // Reset to -1 when the memory test starts.
    prefs.edit().putLong("results_sent", -1).apply();

    // Only creating and starting the worker is covered here; exceptions inside process_images
    // happen on the worker and never reach this catch.
    try{
      worker = new Thread() {
        @Override
        public void run() {
          try {
            process_images();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      };
      worker.start();
    } catch (Exception e) {

      // With no level finished, 2 is stored as the test's score, the same floor
      // IntermediateActivity writes for test 5.
      if (completedCount == 0) {
        prefs.edit().putLong("test_" + String.valueOf(testId), 2).apply();
      }
      Intent intent = new Intent();
      intent.putExtra("result", String.valueOf(testId));
      intent.putExtra("max_ram", "0");
      setResult(RESULT_OK, intent);
    }
  }

  @Override
  public synchronized void onDestroy() {
    Log.d("OnDestroy", "MemTestActivity");
    try {
      // Stops the worker and the timer, so neither goes on running after the screen is gone.
      worker.interrupt();
      running = false;
      timer.cancel();
    } catch (Exception e) {
    }
    super.onDestroy();
  }

  @Override
  public synchronized void onPause() {
    Log.d("OnPause", "MemTestActivity");
    // Leaving without finishing returns "-100", which IntermediateActivity treats as an abort of
    // the whole run.
    if (!isFinishing()) {
      Log.d("RequestingFinish", "SegmentActivity");
      final Intent intent = new Intent();
      intent.putExtra("result", "-100" );
      setResult(RESULT_OK, intent);
      finish();
    }

    // Quits the looper started in onResume and waits for its thread to end before dropping the
    // references.
    handlerThread.quit();
    try {
      handlerThread.join();
      handlerThread = null;
      handler = null;
    } catch (final InterruptedException e) {
      Log.d("Error", "MemTestActivity");
    }

    super.onPause();
  }

  @Override
  public synchronized void onResume() {
    Log.d("OnResume", "MemTestActivity");
    super.onResume();
    // A new handler thread on each resume, paired with the quit in onPause.
    handlerThread = new HandlerThread("inference");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  @Override
  public synchronized void onStart() {
    Log.d("OnCreate", "MemTestActivity");
    super.onStart();
  }
  @Override
  public synchronized void onStop() {
    Log.d("OnStop", "MemTestActivity");
    try {
      // Same teardown as onDestroy. A cancelled Timer cannot take new tasks, so RAM sampling does
      // not resume after the activity comes back from being stopped.
      worker.interrupt();
      running = false;
      timer.cancel();
    } catch (Exception e) {
    }
    super.onStop();
  }

  /**
   * Posts to the UI thread, because the worker calls these update methods.
   */
  public void updateBitmap(final Bitmap imgBitmap) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        imageView.setImageBitmap(imgBitmap);
      }
    });
  }

  public void updateLabel(final String label) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        labelView.setText(label);
      }
    });
  }

  public void updateLabelInfo(final String labelinfo) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        labelInfoView.setText(labelinfo);
      }
    });
  }
}
