/*
 * Runs a timed image-enhancement benchmark on a worker thread and saves its average frame time.
 * onCreate reads the test settings from Intent extras, builds the enhancer, loads optional label
 * lines and starts the worker. The worker runs process_images: for each numbered asset pair, until
 * the time limit or a stop, it shows the "_a" image, enhances a resized copy, shows the "_b" image
 * and times the step. A 200 ms timer samples memory and elapsed time for the status views and the
 * progress bar. The average goes to test_<id> in the "scores" preferences, and the id and peak
 * memory drop are returned to the caller. A setup error returns the negated id; leaving the screen
 * returns -100.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.evnoza.beta.env.ImageUtils;

public class EnhanceActivity extends Activity {

    TextView timeView;
    TextView ramView;
    TextView ramViewMb;
    TextView timerView;
    Enhancer enhancer = null;
    /**
     * Duration of the latest frame in ms; the loop also uses it as the estimate of the next
     * frame's cost.
     */
    long lastFrameTime = 0;
    /**
     * Sum of frame times from image 3 onward, replaced by the per-image average once the loop
     * ends.
     */
    long totalTime = 0;
    Thread worker = null;
    int imageCount;
    int completedCount;
    String imageDir;
    private Vector<String> labels = new Vector<String>();
    int imageSize = 0;
    SharedPreferences prefs;
    String model;
    ActivityManager.MemoryInfo memoryInfo;
    ActivityManager activityManager;
    private Handler handler;
    private HandlerThread handlerThread;
    String modelPath = "file:///android_asset/";
    String labelsFile;
    String labelsPath = "file:///android_asset/";
    ImageView imageView = null;
    ImageView progressView;
    TextView labelsView = null;
    TextView labelsInfoView = null;
    final int inputWidth = 512;
    final int inputHeight = 512;
    Bitmap currentBitmap = null;
    Matrix transform = null;
    int doneColor;
    int startColor;
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    long startTime = 0;
    long timeLimitMs = 0;
    int delayMs = 700; // delay in miliseconds between images.
    Timer timer = new Timer();
    /**
     * Starts far above any real reading, so the first timer sample replaces it; afterwards it
     * holds the lowest available MB seen.
     */
    int minAvailableMb = 1000000;
    int startAvailableMb = 0;
    /**
     * Cleared by onStop and onDestroy; the loop checks it before each image.
     */
    Boolean running = true;
    /**
     * Comes from the "id" extra. It picks the preference key test_<id> and is negated in the
     * result when setup fails.
     */
    int sessionId;

    /**
     * Runs on the worker thread. It returns after the last image, at the time limit or on a stop,
     * and throws InterruptedException from the sleep between images.
     */
    private void process_images() throws InterruptedException {
        startTime = SystemClock.uptimeMillis();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityManager.getMemoryInfo(memoryInfo);
                        // Each term is truncated to whole MB before subtracting; for example, 4000
                        // MB total and 1500 MB free gives 2500.
                        int usedRam = (int) ((memoryInfo.totalMem / 1048576L) - (memoryInfo.availMem / 1048576L));
                        int usedRamPercentage = (int) (100 - (((double) memoryInfo.availMem / memoryInfo.totalMem) * 100));
                        long currentRunTimeMs = SystemClock.uptimeMillis() - startTime;
                        long currentRunTimeS = currentRunTimeMs / 1000;
                        int availableRam = (int) (memoryInfo.availMem / 1048576L);
                        if (availableRam < minAvailableMb) {
                            minAvailableMb = availableRam;
                        }

                        // Progress follows whichever is further along, time or images. For
                        // example, 30 s of a 60 s limit gives 0.5 and 5 of 20 images gives 0.25,
                        // so the weight is 50. Whole seconds make the time part move in one-second
                        // steps.
                        layoutParams.weight = Math.max((1f * currentRunTimeS * 1000 / timeLimitMs), (1f * completedCount / imageCount)) * 100;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ramView.setText("RAM: " + String.valueOf(usedRamPercentage) + "%");
                                ramViewMb.setText(String.valueOf(usedRam) + "Mb");
                                timerView.setText(String.valueOf(currentRunTimeS) + "s");
                                timeView.setText(String.valueOf(lastFrameTime) + "ms");
                                progressView.setLayoutParams(layoutParams);
                            }
                        });
                    }
                });
            }
        };
        // Starts at once and repeats every 200 ms until onStop or onDestroy cancels the timer.
        timer.scheduleAtFixedRate(task, 0, 200);
        String label;
        // Images are numbered from 1, so the assets run from imageDir + "1_a.jpg" up to
        // imageCount.
        for (int i = 1; i < imageCount + 1; i++) {
            // Stops before an image that would end past the limit, judged by the last frame's
            // time. For example, a 60000 ms limit, 59500 ms elapsed and a 600 ms last frame give
            // 60100, so the loop ends.
            if (!running || (SystemClock.uptimeMillis() - startTime + lastFrameTime) >= timeLimitMs) {
                break;
            }

            currentBitmap = ImageUtils.getBitmapFromAsset(this, imageDir + String.valueOf(i) + "_a.jpg");
            updateBitmap(currentBitmap);
            // Without a label line for the image (none are loaded when the labels extra is
            // empty), the label views stay as they are.
            if (i <= labels.size()) {
                // Line i-1 belongs to image i. Each line needs at least one comma: the text before
                // it is the label, and the text after it is the label info.
                label = labels.get(i - 1).toUpperCase();
                updateLabel(label.split(",")[0]);
                updateLabelInfo(label.split(",")[1]);
            }
            updateProgressColor(startColor);
            // A new imageSize square per image. The asset is drawn onto it through transform,
            // which was built from the 512 by 512 input size and the imageSize target.
            Bitmap tempBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
            new Canvas(tempBitmap).drawBitmap(currentBitmap, transform, null);

            // This local hides the startTime field, so only per-frame timing uses it, and the
            // time-limit check still sees the run start.
            long startTime = SystemClock.uptimeMillis();
            // The frame time spans this call, loading the "_b" asset and posting two UI updates,
            // up to the next timestamp.
            enhancer.enhanceImage(tempBitmap);
            currentBitmap = ImageUtils.getBitmapFromAsset(this, imageDir + String.valueOf(i) + "_b.jpg");
            updateBitmap(currentBitmap);
            updateProgressColor(doneColor);

            lastFrameTime = SystemClock.uptimeMillis() - startTime;
            if (i > 2) { // don't count the first 2 images when counting speed
                totalTime += lastFrameTime;
            }
            // Counts every finished image, including the first two, which is why the average below
            // divides by completedCount - 2.
            completedCount++;
            // Thread.sleep on the worker. An interrupt from onStop or onDestroy ends the run here
            // with no result stored; the worker's catch closes the enhancer.
            worker.sleep(delayMs);
        }

        enhancer.close();
        enhancer = null;
        // Example: with 10 finished images, totalTime holds images 3 to 10 and is divided by 8.
        // With two or fewer, the last frame time is used instead.
        if (completedCount > 2) {
            totalTime = totalTime / (completedCount - 2); // don't count the first 2 images when counting speed
        } else {
            totalTime = lastFrameTime;
        }

        // Written to the same "scores" preferences from which ConnectToServer uploads keys test_0
        // to test_5.
        prefs.edit().putLong("test_" + String.valueOf(sessionId), totalTime).apply();

        Intent intent = new Intent();
        intent.putExtra("result", String.valueOf(sessionId));
        // Drop in available MB from the onCreate baseline to the lowest timer sample.
        intent.putExtra("max_ram", String.valueOf(startAvailableMb - minAvailableMb));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MaterialTheme);
        super.onCreate(savedInstanceState);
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
        model = getIntent().getStringExtra("model");
        labelsFile = getIntent().getStringExtra("labels");
        String inputImageSize = getIntent().getStringExtra("image_size");
        imageDir = getIntent().getStringExtra("image_dir");
        // These extras, and image_size below, are parsed outside the try. A missing or non-numeric
        // value throws from onCreate instead of returning the negated id.
        imageCount = Integer.valueOf(getIntent().getStringExtra("image_num"));
        timeLimitMs = Integer.valueOf(getIntent().getStringExtra("time_limit")) * 1000;
        String fontSize = getIntent().getStringExtra("font_size");
        String imgDelay = getIntent().getStringExtra("img_delay");
        sessionId = Integer.valueOf(getIntent().getStringExtra("id"));

        // An empty img_delay keeps the 700 ms default; the extra must not be null, because equals
        // is called on it.
        if (!imgDelay.equals("")) {
            delayMs = Integer.valueOf(imgDelay);
        }

        modelPath = modelPath + model;
        labelsPath = labelsPath + labelsFile;
        imageSize = Integer.valueOf(inputImageSize);
        imageView = (ImageView) findViewById(R.id.imageView);
        labelsView = (TextView) findViewById(R.id.labelsView);
        labelsInfoView = (TextView) findViewById(R.id.labelsInfoView);
        if (!fontSize.equals("")) {
            labelsView.setTextSize(Float.valueOf(fontSize));
        }
        activityManager.getMemoryInfo(memoryInfo);
        // Baseline for max_ram, taken before the model is loaded.
        startAvailableMb = (int) ((memoryInfo.availMem / 1048576L));
        doneColor = android.R.color.holo_red_light;
        startColor = android.R.color.holo_blue_light;

        // Enhancer
        try {
            // Any exception from here to worker.start returns the negated id and finishes without
            // running the test. This includes the RuntimeException from an unreadable labels file.
            enhancer = TFLiteImageEnhancer.create(getAssets(), modelPath, imageSize);
            transform = ImageUtils.getTransformationMatrix(inputWidth, inputHeight, imageSize, imageSize, 0, true);

            // An empty labels extra leaves labels empty, so process_images leaves the label views
            // alone.
            if (!labelsFile.equals("")) {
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
            }

            // Keeps the blocking enhancement and sleeps off the UI thread; every view change is
            // posted back through runOnUiThread.
            worker = new Thread() {
                public void run() {
                    try {
                        process_images();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Interrupted in its sleep, before process_images closed the enhancer.
                        enhancer.close();
                    }
                }
            };
            worker.start();
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.putExtra("result", String.valueOf(-sessionId));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public synchronized void onDestroy() {
        Log.d("OnDestroy", "EnhanceActivity");
        try {
            // worker is null if setup failed before it was created. The exception that causes is
            // absorbed by the catch, which skips the rest of the try.
            worker.interrupt();
            running = false;
            timer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        Log.d("OnPause", "EnhanceActivity");
        // Leaving the screen mid-test counts as a cancel. If finish was already called, by a
        // normal end or a setup error, the result set there is kept.
        if (!isFinishing()) {
            Log.d("RequestingFinish", "EnhanceActivity");

            Intent intent = new Intent();
            intent.putExtra("result", "-100"); // cancelled test
            setResult(RESULT_OK, intent);
            finish();
        }

        // The thread started in onResume is stopped here, so it lives only while the activity is
        // in the foreground.
        handlerThread.quit();
        try {
            handlerThread.join();
            handlerThread = null;
            handler = null;
        } catch (final InterruptedException e) {
            Log.d("Error", "EnhanceActivity");
        }
        super.onPause();
    }

    @Override
    public synchronized void onResume() {
        Log.d("OnResume", "EnhanceActivity");
        super.onResume();
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public synchronized void onStart() {
        Log.d("OnCreate", "EnhanceActivity");
        super.onStart();
    }

    @Override
    public synchronized void onStop() {
        Log.d("OnStop", "EnhanceActivity");
        try {
            // running is cleared before the interrupt, so a worker that is not sleeping still
            // stops at the loop's next check.
            running = false;
            worker.interrupt();
            timer.cancel();
        } catch (Exception e) {

        }
        super.onStop();
    }

    // Updates the image being processed
    public void updateBitmap(Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    // Updates the label text
    public void updateLabel(String results) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labelsView.setText(results);
            }
        });
    }

    // Updates the label info text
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
