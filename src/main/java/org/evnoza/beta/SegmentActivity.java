/*
 * Runs one timed benchmark test: it feeds numbered asset images through a segmentation model on a
 * background thread and reports an average time per image. onCreate reads the test parameters from
 * intent extras, creates the model and starts inferenceThread, which runs process_images.
 * process_images starts a 200 ms timer that refreshes RAM, elapsed time and progress on the UI
 * thread. It then loops over image pairs until the images, the time limit or the running flag stop
 * it. It stores the average under "test_<id>" in the "scores" preferences and finishes with the id
 * and the RAM drop. Setup failure finishes with the negated id, and a pause aborts with "-100".
 */
package org.evnoza.beta;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.evnoza.beta.env.ImageUtils;

public class SegmentActivity extends Activity {

    TextView ramPercentView;
    TextView ramMbView;
    TextView timeView;
    TextView timerView;
    ImageView progressView;
    Enhancer enhancer = null;
    /**
     * Duration of the latest image; the loop also uses it to predict whether one more image fits
     * in the time limit.
     */
    long lastImageTime = 0;
    /**
     * Sum of image times from the third image on while looping, then replaced by the average; the
     * timer shows whichever value it holds at that moment.
     */
    long averageTime = 0;
    Thread inferenceThread = null;
    int imageSize = 0;
    String modelPath = "file:///android_asset/";
    ImageView imageView = null;
    /**
     * Source frame size used to build TransformationMatrix; the model input keeps the same 3:2
     * ratio with imageSize rows.
     */
    final int inputWidth = 768;
    final int inputHeight = 512;

    Bitmap SrcBitmap = null;
    Matrix TransformationMatrix = null;
    String modelName;
    String imageDirectory;
    int imageCount;
    int testId;
    ActivityManager activityManager;
    LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    long startTime = 0;
    long timeLimitMs = 0;
    int imagesProcessed = 0;
    ActivityManager.MemoryInfo memoryInfo;
    int imageDelayMs = 1000;
    Timer timer = new Timer();
    int redColorResource;
    int blueColorResource;
    /**
     * Starts far above any real reading so the first timer sample replaces it; initialAvailableMb
     * minus this gives the reported RAM drop.
     */
    int minAvailableMb = 1000000;
    int initialAvailableMb = 0;
    /**
     * Cleared by onStop and onDestroy; the loop checks it before each image.
     */
    Boolean running = true;

    SharedPreferences preferences;


    private void process_images() throws InterruptedException {

        // Shared origin for the loop's time-limit check and the timer's elapsed seconds and
        // progress.
        startTime = SystemClock.uptimeMillis();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The Timer thread only posts; this sampling runs on the UI thread.
                        activityManager.getMemoryInfo(memoryInfo);
                        final int totalRam =  (int)(memoryInfo.totalMem / 1048576L);
                        final int ramAvailable = (int)(memoryInfo.availMem / 1048576L);
                        // Percent of RAM in use: 1024 MB available out of 4096 MB gives 100 - 25 =
                        // 75.
                        final int ram_proc = (int)(100 - ((double)memoryInfo.availMem/memoryInfo.totalMem) * 100);
                        final long currentRunTimeS = (SystemClock.uptimeMillis() - startTime) / 1000;
                        int currentRam = (int) (memoryInfo.availMem / 1048576L);
                        if (currentRam < minAvailableMb) {
                            minAvailableMb = currentRam;
                        }
                        // Progress follows whichever is further along, time or images: with a
                        // 20000 ms limit, 5 s elapsed gives 0.25 and 3 of 10 images gives 0.3, so
                        // the weight is 30. Elapsed time is in whole seconds, so the time part
                        // moves in one-second steps.
                        final float progressWeight = Math.max((currentRunTimeS * 1000F)/(timeLimitMs), (float)(imagesProcessed)/(imageCount)) * 100;

                        progressLayoutParams.weight = progressWeight;

                        // This code already runs on the UI thread, so Activity.runOnUiThread runs
                        // this block at once instead of queuing it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ramPercentView.setText("RAM: " + String.valueOf(ram_proc) + "%");

                                ramMbView.setText(String.valueOf(totalRam - ramAvailable) + "Mb");
                                timerView.setText(String.valueOf(currentRunTimeS) + "s");
                                timeView.setText(String.valueOf(averageTime) + "ms");
                                progressView.setLayoutParams(progressLayoutParams);
                            }
                        });

                    }
                });
            }

        };

        // The first tick is immediate, then one every 200 ms until timer.cancel in onStop or
        // onDestroy.
        timer.scheduleAtFixedRate(timerTask, 0, 200);

        for (int i = 1; i < imageCount + 1; ++i) {

            // No image starts if it is predicted to overrun: with 18000 ms gone, a 2500 ms last
            // image and a 20000 ms limit, 20500 >= 20000 and the loop ends.
            if (!running || (SystemClock.uptimeMillis() - startTime + lastImageTime) >= timeLimitMs){
                break;
            }

            // Images are numbered from 1; "<n>_a.jpg" is the model input and "<n>_b.jpg" is shown
            // after inference.
            String imagePath = imageDirectory + String.valueOf(i) + "_a.jpg";
            SrcBitmap = ImageUtils.getBitmapFromAsset(SegmentActivity.this, imagePath);
            updateBitmap(SrcBitmap);
            updateProgressColor(blueColorResource);

            // For imageSize 512 this is a 768 x 512 bitmap, and the matrix draws the source into
            // it.
            Bitmap input_image = Bitmap.createBitmap((imageSize * 3) / 2, imageSize, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(input_image);
            canvas.drawBitmap(SrcBitmap, TransformationMatrix, null);

            // lastImageTime spans enhanceImage plus decoding the _b image and posting it.
            long startTimeImage = SystemClock.uptimeMillis();
            enhancer.enhanceImage(input_image);

            String groundtruthPath = imageDirectory + String.valueOf(i) + "_b.jpg";
            SrcBitmap = ImageUtils.getBitmapFromAsset(SegmentActivity.this, groundtruthPath);
            updateBitmap(SrcBitmap);
            updateProgressColor(redColorResource);

            lastImageTime = SystemClock.uptimeMillis() - startTimeImage;

            if (i > 2)  // the first two images are left out of the average
                averageTime += lastImageTime;

            imagesProcessed += 1;
            // Thread.sleep is static and pauses the calling inference thread. An interrupt here
            // ends process_images without storing a result; the thread's catch closes the
            // enhancer.
            inferenceThread.sleep(imageDelayMs);
        }

        // Reached when the loop ends on its own or by break; an interrupted sleep skips this and
        // the storing below.
        enhancer.close();
        enhancer = null;

        // With 5 images processed, images 3 to 5 were summed and are divided by 3. With 1 or 2
        // images the last time is used alone, and with none it is 0.
        averageTime = (imagesProcessed > 2) ? averageTime / (imagesProcessed - 2) : lastImageTime;

        // apply writes to disk later but updates the in-memory preferences at once, so the score
        // screens read the new value.
        preferences.edit().putLong("test_" + String.valueOf(testId), averageTime).apply();
        Intent intent = new Intent();
        intent.putExtra("result", String.valueOf(testId));
        // Largest drop in available RAM the timer saw, in MB, against the reading taken in
        // onCreate.
        intent.putExtra("max_ram", String.valueOf(initialAvailableMb - minAvailableMb));
        setResult(RESULT_OK, intent);

        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MaterialTheme);
        super.onCreate(savedInstanceState);

        // Keeps the screen on for the length of the test.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_segment);

        preferences = getSharedPreferences("scores", MODE_PRIVATE);

        memoryInfo = new ActivityManager.MemoryInfo();
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        this.ramPercentView = (TextView) findViewById(R.id.RAMView);
        this.ramMbView = (TextView) findViewById(R.id.RAMViewMB);
        this.timeView = (TextView) findViewById(R.id.TimeView);
        this.timerView = (TextView) findViewById(R.id.TimerView);
        this.progressView = (ImageView) findViewById(R.id.progressView);
        modelName = getIntent().getStringExtra("model");
        String size = getIntent().getStringExtra("image_size");
        imageDirectory = getIntent().getStringExtra("image_dir");
        // The numeric extras are parsed with Integer.valueOf, so a missing or non-numeric value
        // throws here, before the try below.
        imageCount = Integer.valueOf(getIntent().getStringExtra("image_num"));
        // time_limit arrives in seconds.
        timeLimitMs = Integer.valueOf(getIntent().getStringExtra("time_limit")) * 1000;
        String imgDelayMs = getIntent().getStringExtra("img_delay");
        testId = Integer.valueOf(getIntent().getStringExtra("id"));

        // An empty img_delay keeps the 1000 ms default.
        if (!imgDelayMs.equals("")) {
            imageDelayMs = Integer.valueOf(imgDelayMs);
        }

        modelPath += modelName;
        imageSize = Integer.valueOf(size);
        this.imageView = (ImageView) findViewById(R.id.imageView);

        activityManager.getMemoryInfo(memoryInfo);
        // Baseline for max_ram, read before the model is loaded.
        initialAvailableMb = (int)(memoryInfo.availMem / 1048576L);

        redColorResource = android.R.color.holo_red_light;
        blueColorResource = android.R.color.holo_blue_light;

        // Any exception while creating the model or matrix, or starting the thread, reports the
        // negated test id, e.g. "-3" for test 3, and finishes without running the loop.
        try {
            enhancer = TFLiteImageSegmenter.create(getAssets(), modelPath, imageSize);
            TransformationMatrix = ImageUtils.getTransformationMatrix(
                    inputWidth, inputHeight, (imageSize * 3) / 2, imageSize, 0, true);

            // The model and matrix already exist when this thread starts, so process_images can
            // use them at once.
            inferenceThread = new Thread() {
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
            inferenceThread.start();
        }
        catch (Exception e) {

            Intent intent = new Intent();
            intent.putExtra("result", String.valueOf(-testId));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Stops the run: the interrupt wakes the thread from its sleep, running = false ends the loop
     * at its next check, and the timer stops posting. Exceptions are ignored, e.g. when
     * inferenceThread was never created.
     */
    @Override
    public synchronized void onDestroy() {
        Log.d("OnDestroy","SegmentActivity");
        try {
            inferenceThread.interrupt();
            running = false;
            timer.cancel();
        }
        catch (Exception e) {}

        super.onDestroy();
    }

    /**
     * If the activity is paused while not already finishing, the test is aborted with result
     * "-100". The HandlerThread made in onResume is then quit and joined.
     */
    @Override
    public synchronized void onPause() {
        Log.d("OnPause","SegmentActivity");
        if (!isFinishing()) {
            Log.d("RequestingFinish","SegmentActivity");
            Intent intent = new Intent();
            intent.putExtra("result", "-100");
            setResult(RESULT_OK, intent);
            finish();
        }

        // handlerThread comes from onResume, which the lifecycle runs before every onPause.
        handlerThread.quit();
        try {
            handlerThread.join();
            handlerThread = null;
            handler = null;
            running = false;
        } catch (final InterruptedException e) {
            Log.d("Error","SegmentActivity");
        }

        super.onPause();
    }

    /**
     * Creates a fresh HandlerThread on each resume, paired with the quit in onPause.
     */
    @Override
    public synchronized void onResume() {
        Log.d("OnResume","SegmentActivity");
        super.onResume();

        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public synchronized void onStart() {
        Log.d("OnCreate","SegmentActivity");
        super.onStart();
    }

    /**
     * Same teardown as onDestroy, so the run also stops once the activity is no longer visible.
     */
    @Override
    public synchronized void onStop() {

        Log.d("OnStop","SegmentActivity");
        try {
            inferenceThread.interrupt();
            running = false;
            timer.cancel();
        }
        catch (Exception e) {}

        super.onStop();
    }

    /**
     * Called from the inference thread; the bitmap is set on the UI thread.
     */
    public void updateBitmap(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Takes a color resource id: the progress bar is blue while an image is being processed and
     * red after it.
     */
    public void updateProgressColor(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setImageResource(color);
            }
        });
    }

    private HandlerThread handlerThread;
    private Handler handler;
}
