/*
 * Robolectric tests that start each benchmark step directly, with the string extras
 * IntermediateActivity passes, and wait for it to finish. Each step returns its id in the "result"
 * extra on success or minus its id on failure, and stores a time or level under test_<id>. A
 * shared helper closes a step partway through, then checks that its model was released by calling
 * run on the interpreter, which throws IllegalStateException once closed. The memory test lowers
 * the Phone's free memory to check the point where the step stops.
 */
package org.evnoza.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Each benchmark step, started with the extras that IntermediateActivity gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("scores", Context.MODE_PRIVATE);

    /**
     * These are key and value pairs. The id selects both the test_<id> key and the returned
     * result, and time_limit caps how long the step runs.
     */
    static final String[] CLASSIFY = {"model", "inception_v3.tflite", "labels", "imagenet_labels.txt",
            "image_size", "346", "image_num", "36", "image_dir", "task_0/", "use_custom_labels", "",
            "time_limit", "30", "id", "0"};

    Activity start(Phone phone, Class<? extends Activity> type, String... extras) throws Exception {
        Intent intent = new Intent(app, type);
        // The extras must hold an even count, since each key takes the next element as its value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return phone.open(intent);
    }

    Activity run(Phone phone, Class<? extends Activity> type, String... extras) throws Exception {
        Activity step = start(phone, type, extras);
        // This returns only after the step has closed, so its result intent and stored time are
        // final.
        phone.waitClosed(step);
        return step;
    }

    static String result(Activity step) {
        return shadowOf(step).getResultIntent().getStringExtra("result");
    }

    /** The extras with one value changed. */
    static String[] with(String[] extras, String key, String value) {
        String[] changed = extras.clone();
        // The array is cloned so the shared constants stay unchanged, and the value sits right
        // after the first match of the key.
        changed[Arrays.asList(extras).indexOf(key) + 1] = value;
        return changed;
    }

    /** The user leaves the step while it runs; once its worker has ended, the model is released. */
    static void leaveAndCheckReleased(Phone phone, Thread worker, Interpreter model) throws Exception {
        // The 500 ms lets the worker get going before the user leaves.
        phone.pass(500);
        phone.leave();
        worker.join(10000);
        try {
            // Empty buffers copy nothing on an open interpreter, so the call returns and reaches
            // fail. Only a closed one throws.
            model.run(ByteBuffer.allocate(0), ByteBuffer.allocate(0));
            fail("the model was not released");
        } catch (IllegalStateException released) {
        }
    }

    @Test
    public void classificationShowsTheTopClassAndStoresItsMeanTime() throws Exception {
        // Sixteen zero bytes are enough for the step to find and load a model file. The next test
        // writes none, so its model is missing.
        Files.write(new File(app.getFilesDir(), "inception_v3.tflite").toPath(), new byte[16]);
        Phone phone = new Phone(10, 4096, 3072);
        ClassifyActivity step = (ClassifyActivity) run(phone, ClassifyActivity.class, CLASSIFY);
        assertEquals("0", result(step));
        assertTrue(prefs.getLong("test_0", -1) >= 0);
        assertTrue(step.completedCount > 2);
        // The shown label is lowercased before it is matched against the loaded labels.
        assertTrue(step.labels.contains(step.labelsView.getText().toString().toLowerCase()));
        assertTrue(step.labelsInfoView.getText().toString().matches("\\d+%"));

        // A second run of the same step is opened only to check that leaving releases its model.
        step = (ClassifyActivity) start(phone, ClassifyActivity.class, CLASSIFY);
        leaveAndCheckReleased(phone, step.worker, step.classifier.interpreter);
    }

    @Test
    public void aStepWhoseModelIsMissingReturnsMinusItsId() throws Exception {
        Activity step = run(new Phone(10, 4096, 3072), ClassifyActivity.class, with(CLASSIFY, "id", "1"));
        assertEquals("-1", result(step));
        assertEquals(-1, prefs.getLong("test_1", -1));
    }

    static final String[] ENHANCE = {"model", "srcnn_200.tflite", "labels", "paintings.txt", "image_size", "200",
            "image_num", "37", "image_dir", "task_2/", "time_limit", "30", "font_size", "", "img_delay", "", "id", "2"};

    @Test
    public void enhancementShowsEachPicturesLabelsAndStoresItsMeanTime() throws Exception {
        Phone phone = new Phone(10, 4096, 3072);
        EnhanceActivity step = (EnhanceActivity) run(phone, EnhanceActivity.class, ENHANCE);
        assertEquals("2", result(step));
        assertTrue(prefs.getLong("test_2", -1) >= 0);
        // The labels show the last picture's, whose number equals the completed count.
        assertEquals("PAINTING " + step.completedCount, step.labelsView.getText().toString());
        assertEquals("PLACEHOLDER PICTURE " + step.completedCount, step.labelsInfoView.getText().toString());

        // An empty labels extra loads no labels, and the pictures are enhanced all the same.
        assertEquals("2", result(run(phone, EnhanceActivity.class, with(ENHANCE, "labels", ""))));
        // A missing model file fails the step, so it returns -2.
        assertEquals("-2", result(run(phone, EnhanceActivity.class, with(ENHANCE, "model", "none.tflite"))));
        step = (EnhanceActivity) start(phone, EnhanceActivity.class, ENHANCE);
        // The enhancer is cast to reach its interpreter for the release check.
        leaveAndCheckReleased(phone, step.worker, ((TFLiteImageEnhancer) step.enhancer).interpreter);
    }

    static final String[] SEGMENT = {"model", "meizu.tflite", "image_size", "128", "image_num", "13",
            "image_dir", "task_4/", "time_limit", "30", "img_delay", "1000", "id", "4"};

    @Test
    public void segmentationStoresItsMeanTime() throws Exception {
        Phone phone = new Phone(10, 4096, 3072);
        Activity step = run(phone, SegmentActivity.class, SEGMENT);
        assertEquals("4", result(step));
        assertTrue(prefs.getLong("test_4", -1) >= 0);

        assertEquals("-4", result(run(phone, SegmentActivity.class, with(SEGMENT, "model", "none.tflite"))));
        SegmentActivity left = (SegmentActivity) start(phone, SegmentActivity.class, SEGMENT);
        // Segmentation runs its work on inferenceThread, which the release check joins.
        leaveAndCheckReleased(phone, left.inferenceThread, ((TFLiteImageEnhancer) left.enhancer).interpreter);
    }

    static final String[] MEMORY = {"model", "srcnn_200.tflite", "image_size", "224", "image_num", "20",
            "image_dir", "task_5/", "font_size", "", "img_delay", "700", "id", "5"};

    @Test
    public void memoryTestRunsOneModelForEachLevelAndStoresTheLast() throws Exception {
        // The clock stands still, so no enhancement looks slow enough to end the test early.
        MemTestActivity step = (MemTestActivity) run(new Phone(0, 4096, 3072), MemTestActivity.class, MEMORY);
        assertEquals("5", result(step));
        // All 20 levels (image_num) ran, so the last one, 20, is stored and shown as 2000 x 2000
        // px, that is 100 px per level on each side.
        assertEquals(20, prefs.getLong("test_5", -1));
        assertEquals("2000 x 2000 px", step.labelView.getText().toString());
    }

    @Test
    public void memoryTestStopsBeforeALevelThatWouldLeave100MbOrLess() throws Exception {
        Phone phone = new Phone(0, 4096, 3072);
        Activity step = start(phone, MemTestActivity.class, MEMORY);
        // This waits with no limit until level 3 has been stored.
        while (prefs.getLong("test_5", -1) != 3) {
            phone.pass(10);
        }
        // Level 3 raised the use by 1812 MB, so the next level is estimated at 1812 * 1.05 * 25 / 16
        // = 2973 MB more, which would leave 3072 - 2973 = 99 MB.
        Phone.memory(4096, 3072 - 1812);
        phone.waitClosed(step);
        assertEquals("5", result(step));
        // The step ends with success, but level 4 never runs, so 3 stays stored.
        assertEquals(3, prefs.getLong("test_5", -1));
    }
}
