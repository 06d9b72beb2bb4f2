package org.evnoza.beta;

import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs an image classification TensorFlow Lite model on size x size RGB pictures and gives one
 * score for each class.
 */
public class TFLiteImageClassifier {

    Interpreter interpreter;
    int size;
    ByteBuffer output;
    float[] scores;

    TFLiteImageClassifier(ByteBuffer model, int size, int classCount) {
        interpreter = new Interpreter(model);
        this.size = size;
        output = TFLiteImageEnhancer.floatBuffer(classCount);
        scores = new float[classCount];
    }

    /**
     * Loads the model from a file, e.g. the one SplashActivity extracts into the files dir. A model
     * that cannot be read throws.
     */
    public static TFLiteImageClassifier create(File modelFile, int size, int classCount) throws IOException {
        return new TFLiteImageClassifier(TFLiteImageEnhancer.loadModel(new FileInputStream(modelFile)), size, classCount);
    }

    /**
     * Returns the score of each class, in the order of the labels file.
     */
    public float[] recognizeImage(Bitmap bitmap) {
        output.rewind();
        interpreter.run(TFLiteImageEnhancer.toInput(bitmap, size, size), output);
        output.rewind();
        output.asFloatBuffer().get(scores);
        return scores;
    }

    public void close() {
        interpreter.close();
    }
}
