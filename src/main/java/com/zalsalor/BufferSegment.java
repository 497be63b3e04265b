package com.zalsalor;

public class BufferSegment {
    public BufferSegment(int size) {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public int getCompletedCount() {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public int getRemainingCount() {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public ByteArraySegment getRemainingSegment() {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public ByteArraySegment getCompletedSegment() {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public void advance(int count) {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public void writeAndAdvance(byte[] buffer, int offset, int count) {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public void writeAsMuchAsPossibleAndAdvanceBoth(BufferSegment input) {
        throw new UnsupportedOperationException("comes with issue 5");
    }
}
