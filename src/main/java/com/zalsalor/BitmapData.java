package com.zalsalor;

/**
 * The pixels of a rectangle as 0xRRGGBB ints, row by row.
 */
public interface BitmapData {
    /**
     * Returns the array that holds the row and the index of its first pixel.
     */
    IntArraySegment getRowRgbPixelData(int row);

    int getWidth();

    int getHeight();
}
