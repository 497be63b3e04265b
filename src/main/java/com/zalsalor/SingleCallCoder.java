package com.zalsalor;

import java.io.Closeable;
import java.io.IOException;

public abstract class SingleCallCoder implements Closeable {
    public interface BufferProvider {
        BufferSegment borrowByteBuffer();

        void returnByteBuffer(BufferSegment buffer);
    }

    public abstract void process(ByteArraySegment input, BufferProvider output) throws IOException;
}
