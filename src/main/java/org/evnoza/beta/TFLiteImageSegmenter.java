package org.evnoza.beta;

import android.content.res.AssetManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs a segmentation model on 3:2 pictures, (size * 3 / 2) wide and size high; its output is the
 * segmented picture.
 */
public class TFLiteImageSegmenter extends TFLiteImageEnhancer {

    TFLiteImageSegmenter(ByteBuffer model, int size) {
        super(model, size * 3 / 2, size);
    }

    public static Enhancer create(AssetManager assetManager, String modelPath, int size) throws IOException {
        return new TFLiteImageSegmenter(loadModel(assetManager.open(modelPath.replace(ASSET_PREFIX, ""))), size);
    }
}
