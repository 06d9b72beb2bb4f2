package org.evnoza.beta.env;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers shared by the benchmark screens.
 */
public class ImageUtils {

    /**
     * Decodes an asset, e.g. "task_2/1_a.jpg". A missing asset is logged and gives null.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        try {
            InputStream stream = context.getAssets().open(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        } catch (IOException e) {
            Log.e("ImageUtils", "Cannot read asset " + filePath, e);
            return null;
        }
    }

    /**
     * Maps a srcWidth x srcHeight frame onto a dstWidth x dstHeight one, turned by rotation
     * degrees (a multiple of 90) about its centre. With maintainAspectRatio the frame is scaled
     * evenly so that it fills the destination, and the overflow is cropped around the centre;
     * without it each axis is stretched to fit.
     */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth,
                                                 int dstHeight, int rotation,
                                                 boolean maintainAspectRatio) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-srcWidth / 2f, -srcHeight / 2f);
        matrix.postRotate(rotation);

        // A quarter turn swaps the frame's sides.
        boolean transpose = (Math.abs(rotation) + 90) % 180 == 0;
        int inWidth = transpose ? srcHeight : srcWidth;
        int inHeight = transpose ? srcWidth : srcHeight;
        float scaleX = dstWidth / (float) inWidth;
        float scaleY = dstHeight / (float) inHeight;
        if (maintainAspectRatio) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        matrix.postScale(scaleX, scaleY);

        matrix.postTranslate(dstWidth / 2f, dstHeight / 2f);
        return matrix;
    }
}
