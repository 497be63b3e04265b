/*
 * Describes a window of a byte array through public fields that callers can move without copying;
 * both constructors start the window at offset 0 and cover the whole array.
 */
package com.zalsalor;

import java.util.Arrays;

/**
 * A run of bytes inside an array: count bytes of array from offset.
 */
public class ByteArraySegment {
    public byte[] array;
    public int offset;
    public int count;

    public ByteArraySegment(int count) {
        this(new byte[count]);
    }

    public ByteArraySegment(byte[] array) {
        this.array = array;
        this.count = array.length;
    }

    public static ByteArraySegment createInstance(int count) {
        return new ByteArraySegment(count);
    }

    /**
     * Wraps the array, or returns null for a null array.
     */
    public static ByteArraySegment tryCreateInstance(byte[] array) {
        return array == null ? null : new ByteArraySegment(array);
    }

    /**
     * Two nulls are equal and one null is not; otherwise only the windowed bytes are compared, so
     * windows in different arrays at different offsets can match.
     */
    public static boolean contentEquals(ByteArraySegment a, ByteArraySegment b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Arrays.equals(a.array, a.offset, a.offset + a.count, b.array, b.offset, b.offset + b.count);
    }

    /**
     * Returns a new array of exactly count bytes, so later writes to the backing array do not show
     * in it.
     */
    public byte[] toArray() {
        return Arrays.copyOfRange(array, offset, offset + count);
    }

    public byte[] copyBytes() {
        return toArray();
    }

    @Override
    public String toString() {
        return String.format("ByteArraySegment[%d]", count);
    }
}
