/*
 * Runs one timed classification test on a worker thread and reports live figures on screen.
 * onCreate reads the test's settings from the intent extras, loads the labels and the model, then
 * starts the worker running process_images. While the worker runs, a Timer redraws the RAM,
 * elapsed-time and progress views on the UI thread every 200 ms. The worker passes each picture
 * and its top label to the views through the update methods. lastFrameTime, completedCount and
 * minAvailableMb are shared between the worker and the UI thread. onStop and onDestroy end the run
 * by clearing running, interrupting the worker and cancelling the timer.
 */
package org.evnoza.beta;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.evnoza.beta.env.ImageUtils;

/**
 * Runs one timed image-classification test and returns its outcome through setResult. The
 * "result" extra is the session id on completion, minus the id if setup fails, and "-100" if the
 * user leaves.
 */
public class ClassifyActivity extends Activity {

    TextView timeView;
    TextView ramView;
    TextView ramViewMb;
    TextView timerView;
    TFLiteImageClassifier classifier = null;
    long lastFrameTime = 0;
    long totalTime = 0;
    Thread worker = null;
    int imageCount;
    int completedCount;
    String imageDir;
    Vector<String> labels = new Vector<String>();
    int imageSize = 0;
    SharedPreferences prefs;
    ActivityManager.MemoryInfo memoryInfo;
    ActivityManager activityManager;
    ImageView imageView = null;
    ImageView progressView;
    TextView labelsView = null;
    TextView labelsInfoView = null;
    int doneColor;
    int startColor;
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    long startTime = 0;
    long timeLimitMs = 0;
    int delayMs = 700; // delay in miliseconds between images.
    Timer timer = new Timer();
    /**
     * Starts far above any real reading so that the first timer tick replaces it with the free
     * memory seen then.
     */
    int minAvailableMb = 1000000;
    int startAvailableMb = 0;
    Boolean running = true;
    int sessionId;

    /**
     * Runs on the worker thread. Stores the mean classification time in ms under
     * "test_<sessionId>" in the "scores" preferences.
     */
    private void process_images() throws InterruptedException {
        // The elapsed time for the limit, the bar and the timer view is measured from here, so it
        // leaves out the setup done in onCreate.
        startTime = SystemClock.uptimeMillis();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityManager.getMemoryInfo(memoryInfo);
                        // Both terms are whole MB, so 4096 MB total with 3072 MB free shows
                        // 1024Mb.
                        int usedRam = (int) ((memoryInfo.totalMem / 1048576L) - (memoryInfo.availMem / 1048576L));
                        // Used share of all memory: with 3072 of 4096 MB free, 75% is free and 25%
                        // is shown.
                        int usedRamPercentage = (int) (100 - (((double) memoryInfo.availMem / memoryInfo.totalMem) * 100));
                        long currentRunTimeS = (SystemClock.uptimeMillis() - startTime) / 1000;
                        int availableRam = (int) (memoryInfo.availMem / 1048576L);
                        if (availableRam < minAvailableMb) {
                            minAvailableMb = availableRam;
                        }
                        // The bar shows whichever is further along, time or images.
                        layoutParams.weight = Math.max((1f * currentRunTimeS * 1000 / timeLimitMs), (1f * completedCount / imageCount)) * 100;

                        ramView.setText("RAM: " + String.valueOf(usedRamPercentage) + "%");
                        ramViewMb.setText(String.valueOf(usedRam) + "Mb");
                        timerView.setText(String.valueOf(currentRunTimeS) + "s");
                        timeView.setText(String.valueOf(lastFrameTime) + "ms");
                        progressView.setLayoutParams(layoutParams);
                    }
                });
            }
        };
        // The first refresh runs at once, then one follows every 200 ms until onStop or onDestroy
        // cancels the timer.
        timer.scheduleAtFixedRate(task, 0, 200);
        // Pictures are numbered from 1: <imageDir>1.jpg, <imageDir>2.jpg, ...
        for (int i = 1; i < imageCount + 1; i++) {
            // Stops before a picture that, judged by the last frame time, would end at or past the
            // limit.
            if (!running || (SystemClock.uptimeMillis() - startTime + lastFrameTime) >= timeLimitMs) {
                break;
            }

            Bitmap currentBitmap = ImageUtils.getBitmapFromAsset(this, imageDir + String.valueOf(i) + ".jpg");
            updateBitmap(currentBitmap);
            updateProgressColor(startColor);
            // The picture is scaled to fill the imageSize square that the model takes.
            Bitmap tempBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
            new Canvas(tempBitmap).drawBitmap(currentBitmap, ImageUtils.getTransformationMatrix(
                    currentBitmap.getWidth(), currentBitmap.getHeight(), imageSize, imageSize, 0, true), null);

            // This local shadows the startTime field, so it times only this picture while the
            // field keeps the start of the test.
            long startTime = SystemClock.uptimeMillis();
            float[] scores = classifier.recognizeImage(tempBitmap);
            int top = 0;
            // Picks the highest score; on a tie the lower index, and so the earlier label, is
            // kept.
            for (int c = 1; c < scores.length; c++) {
                if (scores[c] > scores[top]) {
                    top = c;
                }
            }
            updateLabel(labels.get(top).toUpperCase());
            updateLabelInfo(String.valueOf((int) (scores[top] * 100)) + "%");
            updateProgressColor(doneColor);

            // Covers the classifier call, the search for the top score and posting the label
            // updates, but not loading or scaling the picture.
            lastFrameTime = SystemClock.uptimeMillis() - startTime;
            if (i > 2) { // don't count the first 2 images when counting speed
                totalTime += lastFrameTime;
            }
            completedCount++;
            // Thread.sleep is static, so this pauses the worker thread itself; an interrupt from
            // onStop or onDestroy wakes it with InterruptedException.
            worker.sleep(delayMs);
        }

        classifier.close();
        classifier = null;
        if (completedCount > 2) {
            // For example, with 10 pictures done, the times of pictures 3 to 10 are summed and
            // divided by 8.
            totalTime = totalTime / (completedCount - 2); // don't count the first 2 images when counting speed
        } else {
            // With two or fewer pictures nothing was summed, so the last frame's time stands in as
            // the mean.
            totalTime = lastFrameTime;
        }

        prefs.edit().putLong("test_" + String.valueOf(sessionId), totalTime).apply();

        Intent intent = new Intent();
        intent.putExtra("result", String.valueOf(sessionId));
        // The drop in free memory over the run, e.g. 3072 MB free at the start and a low of 2900
        // MB gives 172.
        intent.putExtra("max_ram", String.valueOf(startAvailableMb - minAvailableMb));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window is created with it.
        setTheme(R.style.MaterialTheme);
        super.onCreate(savedInstanceState);
        // Turning the screen off would pause the activity, and onPause ends an unfinished test.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_enhance);

        prefs = this.getSharedPreferences("scores", Context.MODE_PRIVATE);
        memoryInfo = new ActivityManager.MemoryInfo();
        activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        ramView = (TextView) findViewById(R.id.RAMView);
        ramViewMb = (TextView) findViewById(R.id.RAMViewMB);
        timeView = (TextView) findViewById(R.id.TimeView);
        timerView = (TextView) findViewById(R.id.TimerView);
        progressView = (ImageView) findViewById(R.id.progressView);
        imageView = (ImageView) findViewById(R.id.imageView);
        labelsView = (TextView) findViewById(R.id.labelsView);
        labelsInfoView = (TextView) findViewById(R.id.labelsInfoView);
        // The model sits in the files dir, where SplashActivity extracts it.
        File model = new File(getFilesDir(), getIntent().getStringExtra("model"));
        String labelsFile = getIntent().getStringExtra("labels");
        imageDir = getIntent().getStringExtra("image_dir");
        // image_size, image_num, time_limit and id must be integer strings or parsing throws.
        imageSize = Integer.valueOf(getIntent().getStringExtra("image_size"));
        imageCount = Integer.valueOf(getIntent().getStringExtra("image_num"));
        // The extra is in seconds, e.g. "60" becomes 60000 ms.
        timeLimitMs = Integer.valueOf(getIntent().getStringExtra("time_limit")) * 1000;
        sessionId = Integer.valueOf(getIntent().getStringExtra("id"));

        activityManager.getMemoryInfo(memoryInfo);
        // The free memory at the start, against which the lowest reading is compared for max_ram.
        startAvailableMb = (int) ((memoryInfo.availMem / 1048576L));
        doneColor = android.R.color.holo_red_light;
        startColor = android.R.color.holo_blue_light;

        try {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open(labelsFile)));
                String line;
                while ((line = br.readLine()) != null) {
                    labels.add(line);
                }
                br.close();
            } catch (IOException e) {
                throw new RuntimeException("Problem reading label file!", e);
            }
            // The classifier gets one output per line of the labels file, so the top score's index
            // is a position in labels.
            classifier = TFLiteImageClassifier.create(model, imageSize, labels.size());

            // The run goes on its own thread because process_images sleeps between pictures, which
            // would block the UI thread.
            worker = new Thread() {
                public void run() {
                    try {
                        process_images();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Interrupted in its sleep, before process_images closed the classifier.
                        classifier.close();
                    }
                }
            };
            worker.start();
        } catch (Exception e) {
            Log.e("ClassifyActivity", "Setup failed", e);
            Intent intent = new Intent();
            // A negative id tells the caller which test failed to set up, e.g. "-3" for test 3.
            intent.putExtra("result", String.valueOf(-sessionId));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public synchronized void onDestroy() {
        Log.d("OnDestroy", "ClassifyActivity");
        try {
            // If setup failed before the worker was made, worker is null and the throw is absorbed
            // by the empty catch.
            worker.interrupt();
            running = false;
            timer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        Log.d("OnPause", "ClassifyActivity");
        // When the activity is already finishing it has set its own result, so only a user leaving
        // mid-test is turned into "-100".
        if (!isFinishing()) {
            Intent intent = new Intent();
            intent.putExtra("result", "-100"); // cancelled test
            setResult(RESULT_OK, intent);
            finish();
        }
        super.onPause();
    }

    @Override
    public synchronized void onStop() {
        Log.d("OnStop", "ClassifyActivity");
        try {
            // running is cleared before the interrupt so that the loop also stops when the worker
            // is between sleeps.
            running = false;
            worker.interrupt();
            timer.cancel();
        } catch (Exception e) {

        }
        super.onStop();
    }

    // Updates the picture being classified
    public void updateBitmap(Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    // Updates the top class
    public void updateLabel(String results) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labelsView.setText(results);
            }
        });
    }

    // Updates the top class's confidence
    public void updateLabelInfo(String results) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labelsInfoView.setText(results);
            }
        });
    }

    // Updates the progress bar color
    public void updateProgressColor(int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setImageResource(color);
            }
        });
    }
}
