/*
 * Shows a splash screen for 1.5 s, then opens MainActivity; on first launch it also extracts the
 * bundled model archive into the app's files directory. Extraction runs on AsyncTask's background
 * executor, apart from the delay, so MainActivity may open before it ends. The "unzipped" flag in
 * the "scores" preferences is set only after every entry is handled, so a run that throws is
 * repeated on the next launch.
 */
package org.evnoza.beta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashActivity extends Activity {

    SharedPreferences preferences;

    /**
     * Entries whose file already exists are skipped; getNextEntry moves past their data.
     */
    private void loadModelFile(Context context) throws IOException {

        InputStream asset = context.getAssets().open("inception_v3.zip");
        // 10 KB copy buffer reused for every entry.
        byte[] buffer = new byte[1024*10];
        int bytesRead;
        ZipEntry z;
        FileOutputStream fileOutputStream;

        ZipInputStream zipInputStream = new ZipInputStream(asset);
        String OUTPUT_DIR = context.getFilesDir().getAbsolutePath() + "/";

        while ((z = zipInputStream.getNextEntry()) != null) {

            File file = new File(OUTPUT_DIR + z.getName());
            if (!file.exists()) {

                // Entries are written directly under the files dir and no parent directories are
                // created, so they must sit at the top level of the zip. Each is written to a
                // ".part" file and takes its name only when whole, so an extraction cut short
                // leaves no file that a rerun would skip.
                File partFile = new File(file.getPath() + ".part");
                fileOutputStream = new FileOutputStream(partFile);

                while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }

                zipInputStream.closeEntry();
                fileOutputStream.close();
                if (!partFile.renameTo(file)) {
                    throw new IOException("Cannot rename " + partFile);
                }
            }
        }

        zipInputStream.close();

        // Reached only if no entry threw.
        preferences.edit().putLong("unzipped", 1).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        preferences = getSharedPreferences("scores", MODE_PRIVATE);

        long modelUnzipped = preferences.getLong("unzipped", -1);
        Log.d("Model unzipped:", String.valueOf(modelUnzipped));

        // -1 means the flag has never been written.
        if (modelUnzipped == -1) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadModelFile(getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // A Handler created here is bound to the main looper, so the delayed start runs on the UI
        // thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }, 1500);
    }
}
