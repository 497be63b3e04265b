package com.zalsalor;

/**
 * A fixed-size buffer with a position: the bytes before it are completed (written, or read), the
 * bytes from it on remain (free space, or still to be read).
 */
public class BufferSegment {
    private final byte[] array;
    private int position;

    public BufferSegment(int size) {
        array = new byte[size];
    }

    public int getCompletedCount() {
        return position;
    }

    public int getRemainingCount() {
        return array.length - position;
    }

    public ByteArraySegment getRemainingSegment() {
        return segment(position, getRemainingCount());
    }

    public ByteArraySegment getCompletedSegment() {
        return segment(0, position);
    }

    public void advance(int count) {
        position += count;
    }

    public void writeAndAdvance(byte[] buffer, int offset, int count) {
        System.arraycopy(buffer, offset, array, position, count);
        advance(count);
    }

    /** Copies from input's remaining bytes into this one's free space, as much as both allow. */
    public void writeAsMuchAsPossibleAndAdvanceBoth(BufferSegment input) {
        int count = Math.min(getRemainingCount(), input.getRemainingCount());
        writeAndAdvance(input.array, input.position, count);
        input.advance(count);
    }

    private ByteArraySegment segment(int offset, int count) {
        ByteArraySegment segment = new ByteArraySegment(array);
        segment.offset = offset;
        segment.count = count;
        return segment;
    }
}
