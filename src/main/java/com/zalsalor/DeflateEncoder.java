/*
 * Compresses one whole input per process call into output buffers borrowed from a provider.
 */
package com.zalsalor;

import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Deflates each input on its own (java.util.zip.Deflater with the given level, strategy and
 * nowrap), into the provider's buffers.
 */
public class DeflateEncoder extends SingleCallCoder {
    private final Deflater deflater;

    public DeflateEncoder(int level, int strategy, boolean nowrap) {
        deflater = new Deflater(level, nowrap);
        deflater.setStrategy(strategy);
    }

    @Override
    public void process(ByteArraySegment input, BufferProvider output) throws IOException {
        // Resetting clears the previous call's stream state, so each call produces a separate
        // complete stream.
        deflater.reset();
        deflater.setInput(input.array, input.offset, input.count);
        deflater.finish();
        // Each pass fills the free tail of one borrowed buffer. Deflate returns the number of
        // bytes it wrote, which advances the buffer before it goes back to the provider.
        while (!deflater.finished()) {
            BufferSegment buffer = output.borrowByteBuffer();
            ByteArraySegment free = buffer.getRemainingSegment();
            buffer.advance(deflater.deflate(free.array, free.offset, free.count));
            output.returnByteBuffer(buffer);
        }
    }

    /**
     * After end the deflater is unusable, so process must not be called again.
     */
    public void close() {
        deflater.end();
    }
}
