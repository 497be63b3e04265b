package com.zalsalor;

import java.util.ArrayList;
import java.util.List;

/**
 * Lends a coder buffers of one size, one at a time, and keeps each one that is filled (or
 * completed) as a segment from offset 0.
 */
public class BufferProducer implements SingleCallCoder.BufferProvider {
    private final int bufferSize;
    private final List<ByteArraySegment> completedBuffers = new ArrayList<>();
    private BufferSegment current;

    public BufferProducer(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public BufferSegment borrowByteBuffer() {
        if (current == null) {
            current = new BufferSegment(bufferSize);
        }
        return current;
    }

    public void returnByteBuffer(BufferSegment buffer) {
        if (buffer.getRemainingCount() == 0) {
            completeCurrent();
        }
    }

    public void completeCurrent() {
        if (current != null && current.getCompletedCount() > 0) {
            completedBuffers.add(current.getCompletedSegment());
        }
        current = null;
    }

    public List<ByteArraySegment> getCompletedBuffers() {
        return completedBuffers;
    }
}
