package org.evnoza.beta;

import android.graphics.Bitmap;

/**
 * A network that turns one picture into another, e.g. a sharper or a segmented one.
 */
public interface Enhancer {

    Bitmap enhanceImage(Bitmap bitmap);

    void close();
}
