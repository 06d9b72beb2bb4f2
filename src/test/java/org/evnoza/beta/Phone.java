package org.evnoza.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, which does none of this on its own: it starts
 * each activity that the app asks for and takes it through its lifecycle, hands a finished
 * activity's result back to the one that asked for it, reports the device's memory and lets time
 * pass on the main looper.
 */
class Phone {

    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final Map<Activity, Activity> callers = new HashMap<>();
    /** Milliseconds that pass on the main looper for each real one; 0 keeps its clock still. */
    final int speed;
    /** How long a wait may take, in real milliseconds. */
    long patience = 120000;

    Phone(int speed, long totalMb, long freeMb) {
        this.speed = speed;
        // Frames are drawn as the clock moves: a repeating animation would otherwise run frame
        // after frame without end. With the clock still, they are drawn at once.
        ShadowChoreographer.setPaused(speed > 0);
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        memory(totalMb, freeMb);
    }

    static void memory(long totalMb, long freeMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = totalMb * 1048576L;
        info.availMem = freeMb * 1048576L;
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryInfo(info);
    }

    /** Called with each screen as it opens. */
    void opened(Activity activity) {
    }

    /** Opens the activity that an explicit intent names. */
    Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        screens.add(controller);
        controller.setup();
        opened(controller.get());
        return controller.get();
    }

    /** The screen on top that is not finishing, or null. */
    Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isFinishing()) {
                return screens.get(i).get();
            }
        }
        return null;
    }

    /** Starts what the app asked for and closes what finished, handing its result back. */
    void serve() throws ClassNotFoundException {
        while (!screens.isEmpty()) {
            ShadowActivity.IntentForResult started = shadowOf(screens.get(0).get()).getNextStartedActivityForResult();
            if (started == null) {
                break;
            }
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started.intent.getComponent() == null) {
                System.out.println("Android opens " + started.intent);
                continue;
            }
            Activity caller = started.requestCode >= 0 ? top() : null;
            callers.put(open(started.intent), caller);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(screens)) {
            if (controller.get().isFinishing()) {
                close(controller.pause());
            }
        }
    }

    /** Closes a paused screen, handing its result to the screen that asked for it. */
    void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        screens.remove(controller);
        Activity caller = callers.remove(activity);
        if (caller != null && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(controller.getIntent(), shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        controller.stop().destroy();
    }

    /** The user leaves the screen on top, e.g. with the home key. */
    void leave() {
        close(screens.get(screens.size() - 1).pause());
    }

    /** Lets realMs real milliseconds pass, serving the app every 10. */
    void pass(long realMs) throws Exception {
        for (long t = 0; t < realMs; t += 10) {
            Thread.sleep(10);
            if (speed == 0) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10L * speed));
            }
            serve();
        }
    }

    /** Waits until a screen of that type is on top. */
    <T extends Activity> T waitFor(Class<T> type) throws Exception {
        for (long t = 0; t < patience; t += 10) {
            if (type.isInstance(top())) {
                return type.cast(top());
            }
            pass(10);
        }
        throw new AssertionError(type.getSimpleName() + " did not open; on top: " + top());
    }

    /** Waits until the activity has finished and closed. */
    void waitClosed(Activity activity) throws Exception {
        for (long t = 0; t < patience && !activity.isDestroyed(); t += 10) {
            pass(10);
        }
        if (!activity.isDestroyed()) {
            throw new AssertionError(activity + " did not finish");
        }
    }

    /** Waits until the Firebase stand-in logs a write whose path ends in key, and returns the line. */
    String waitForUpload(String key) throws Exception {
        for (long t = 0; t < patience; t += 10) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseDatabase")) {
                if (item.msg.contains("/" + key + " = ")) {
                    return item.msg;
                }
            }
            pass(10);
        }
        throw new AssertionError("nothing uploaded under " + key);
    }
}
