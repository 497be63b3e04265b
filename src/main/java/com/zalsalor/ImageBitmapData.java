package com.zalsalor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * The pixels of a rectangle of a TYPE_INT_RGB image, read and written in the image itself.
 */
public class ImageBitmapData implements BitmapData {
    public final CoreRect bounds;
    private final int[] pixels;
    private final int stride;

    public ImageBitmapData(BufferedImage image, CoreRect bounds) {
        this.bounds = bounds;
        this.pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.stride = image.getWidth();
    }

    public IntArraySegment getRowRgbPixelData(int row) {
        return new IntArraySegment(pixels, (bounds.y + row) * stride + bounds.x);
    }

    public int getWidth() {
        return bounds.width;
    }

    public int getHeight() {
        return bounds.height;
    }
}
