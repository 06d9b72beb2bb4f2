package org.evnoza.beta;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.tensorflow.lite.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Runs an image-to-image TensorFlow Lite model on width x height RGB pictures, each channel as a
 * float from 0 to 1.
 */
public class TFLiteImageEnhancer implements Enhancer {

    static final String ASSET_PREFIX = "file:///android_asset/";

    Interpreter interpreter;
    int width;
    int height;
    ByteBuffer output;

    TFLiteImageEnhancer(ByteBuffer model, int width, int height) {
        interpreter = new Interpreter(model);
        this.width = width;
        this.height = height;
        output = floatBuffer(width * height * 3);
    }

    /**
     * Loads the model that modelPath names, e.g. "file:///android_asset/srcnn_200.tflite", for
     * size x size pictures. A model that cannot be read throws.
     */
    public static Enhancer create(AssetManager assetManager, String modelPath, int size) throws IOException {
        return new TFLiteImageEnhancer(loadModel(assetManager.open(modelPath.replace(ASSET_PREFIX, ""))), size, size);
    }

    /**
     * Reads a whole model into a direct buffer, as the Interpreter takes it, and closes the stream.
     */
    static ByteBuffer loadModel(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024*10];
        int bytesRead;
        while ((bytesRead = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, bytesRead);
        }
        stream.close();
        ByteBuffer model = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
        model.put(bytes.toByteArray());
        model.rewind();
        return model;
    }

    static ByteBuffer floatBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder());
    }

    /**
     * The top-left width x height pixels as red, green, blue floats from 0 to 1, row by row.
     */
    static ByteBuffer toInput(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer input = floatBuffer(pixels.length * 3);
        for (int pixel : pixels) {
            input.putFloat(Color.red(pixel) / 255f);
            input.putFloat(Color.green(pixel) / 255f);
            input.putFloat(Color.blue(pixel) / 255f);
        }
        input.rewind();
        return input;
    }

    @Override
    public Bitmap enhanceImage(Bitmap bitmap) {
        output.rewind();
        interpreter.run(toInput(bitmap, width, height), output);
        output.rewind();
        FloatBuffer values = output.asFloatBuffer();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(toChannel(values.get()), toChannel(values.get()), toChannel(values.get()));
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // 0..1 back to 0..255, clipped.
    private static int toChannel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    @Override
    public void close() {
        interpreter.close();
    }
}
