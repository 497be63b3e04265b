package com.zalsalor;

import java.io.IOException;

public abstract class BufferStream {
    public interface Listener {
        void needsBufferCycled(BufferStream stream);
    }

    public int read(byte[] buffer, int offset, int count) throws IOException {
        throw new UnsupportedOperationException("comes with issue 4");
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        throw new UnsupportedOperationException("comes with issue 4");
    }

    public void setBuffer(ByteArraySegment buffer) {
        throw new UnsupportedOperationException("comes with issue 4");
    }
}
