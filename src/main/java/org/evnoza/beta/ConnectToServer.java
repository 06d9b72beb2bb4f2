/*
 * Collects device facts and stored benchmark results and writes them to Firebase Realtime Database
 * in the background. doInBackground passes its first argument to uploadDeviceInfo. "scores" writes
 * the device fields, each of test_0 to test_5 from the "scores" preferences and a weighted total
 * under BetaScores; any other string writes only the device fields under BetaStart. Each record
 * sits under manufacturer, model, Android ID and then a one-second timestamp. After a score
 * upload, a failed connectivity probe sets results_sent to -1 in the same preferences.
 */
package org.evnoza.beta;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ConnectToServer extends AsyncTask {
    /**
     * Indexed by test number. Entry 0 is never read, because test_0 is left out of the total.
     * Tests 1 to 4 divide their weight by the stored value, so a smaller value earns a larger
     * share; test 5 does not use this array.
     */
    int[] scoreWeights = {0, 350858, 117022, 661868, 593044};
    Context context;
    ActivityManager.MemoryInfo memoryInfo;
    ActivityManager activityManager;
    SharedPreferences prefs;

    public ConnectToServer(Activity context) {
        this.context = context;
    }

    /**
     * Makes a blocking HTTP request, so it must run off the main thread, as it does from
     * doInBackground. Returns true only for a 204 response with zero content length; any
     * IOException, including the 1.5 s connect timeout, gives false.
     */
    public static boolean hasInternetAccess() {
        boolean result = false;
        try {
            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204").openConnection());
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.connect();
            result = (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
        } catch (IOException e) {
        }
        return result;
    }

    protected String uploadDeviceInfo(String... params) {
        try {
            FirebaseDatabase firebase_database = FirebaseDatabase.getInstance();
            DatabaseReference database_reference;
            SimpleDateFormat timestamp_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timestamp;
            prefs = context.getSharedPreferences("scores", Context.MODE_PRIVATE);
            memoryInfo = new ActivityManager.MemoryInfo();
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);

            String device_manufacturer = Build.MANUFACTURER;
            String device_name = Build.MODEL;
            String device_android_version = String.valueOf(Build.VERSION.SDK_INT);
            String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String device_board = Build.BOARD;
            String device_hardware = Build.HARDWARE;
            // Byte counts divided by 1048576 become whole megabytes, rounded down; for example,
            // 3221225472 bytes becomes "3072".
            String device_ram_total = String.valueOf(memoryInfo.totalMem / 1048576L);
            String device_ram_available = String.valueOf(memoryInfo.availMem / 1048576L);

            // A missing or null argument throws here, and the catch below swallows it, so nothing
            // is written.
            if (params[0].equals("scores")) {
                database_reference = firebase_database.getReference("BetaScores");
                // The format resolves to seconds, so two uploads from one device in the same
                // second write into the same node.
                timestamp = timestamp_format.format(Calendar.getInstance().getTime());
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("os_version").setValue(device_android_version);
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("device_board").setValue(device_board);
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("device_hardware").setValue(device_hardware);
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("device_ram_total").setValue(device_ram_total);
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("device_ram_available").setValue(device_ram_available);
                long score;
                int total_score = 0;
                // A missing key reads as -1 and is still written, as the string "-1", but only
                // positive values from tests 1 to 5 add to the total.
                for (int i = 0; i < 6; i++) {
                    score = prefs.getLong("test_" + String.valueOf(i), -1);
                    database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("test_" + String.valueOf(i)).setValue(String.valueOf(score));
                    // Example: a test_1 value of 500 adds (int)(350858 / 500.0) = 701, and a
                    // test_5 value of 10 adds (int)(10 * 10 * 2.166) = 216.
                    if (score > 0 && i > 0)
                        total_score += (i < 5) ? (int) ((double) scoreWeights[i] / score) : (int) (score * score * 2.166);
                }
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("total_score").setValue(String.valueOf(total_score));
                // The probe runs after the setValue calls have been issued, so it does not gate
                // the writes above.
                if (!hasInternetAccess()) {
                    // if there is no internet access, then set results_sent preference to indicate it.
                    prefs.edit().putLong("results_sent", -1).apply();
                }
            } else {
                database_reference = firebase_database.getReference("BetaStart");
                timestamp = timestamp_format.format(Calendar.getInstance().getTime());
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("os_version").setValue(device_android_version);
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("device_board").setValue(device_board);
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("device_hardware").setValue(device_hardware);
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("device_ram_total").setValue(device_ram_total);
                database_reference.child(device_manufacturer).child(device_name).child(device_id).child(timestamp).child("device_ram_available").setValue(device_ram_available);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty string whether the upload succeeded or threw.
        return "";
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Only the first execute argument is used, and it must be a String: the cast sits outside
        // the catch in uploadDeviceInfo.
        return uploadDeviceInfo((String) objects[0]);
    }
}
