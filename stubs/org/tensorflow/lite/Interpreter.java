// Stand-in for the TensorFlow Lite Interpreter, whose native library cannot load on the JVM that
// runs the app here. It takes the model's bytes but runs no network: run fills the output from the
// input, float by float in order, as far as both reach.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class Interpreter {

    private ByteBuffer model;

    public Interpreter(ByteBuffer model) {
        this.model = model;
    }

    public void run(Object input, Object output) {
        if (model == null) {
            throw new IllegalStateException("Interpreter has been closed");
        }
        FloatBuffer in = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order()).rewind().asFloatBuffer();
        FloatBuffer out = ((ByteBuffer) output).duplicate().order(((ByteBuffer) output).order()).rewind().asFloatBuffer();
        while (in.hasRemaining() && out.hasRemaining()) {
            out.put(in.get());
        }
    }

    public void close() {
        model = null;
    }
}
