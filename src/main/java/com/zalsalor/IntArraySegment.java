package com.zalsalor;

/**
 * A run of ints inside an array, starting at offset.
 */
public class IntArraySegment {
    public int[] array;
    public int offset;

    public IntArraySegment(int[] array, int offset) {
        this.array = array;
        this.offset = offset;
    }
}
