package com.zalsalor;

import java.util.List;

public class BufferProducer implements SingleCallCoder.BufferProvider {
    public BufferProducer(int bufferSize) {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public BufferSegment borrowByteBuffer() {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public void returnByteBuffer(BufferSegment buffer) {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public void completeCurrent() {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public List<ByteArraySegment> getCompletedBuffers() {
        throw new UnsupportedOperationException("comes with issue 5");
    }
}
