package com.zalsalor;

/**
 * A surface of pixels that can be read or written one rectangle at a time.
 */
public interface Blittable {
    /**
     * Returns the pixels of the bounds, or null when they cannot be had now.
     */
    BitmapData acquireBitmapData(CoreRect bounds);

    /**
     * Hands back what acquireBitmapData gave, writing any change to the surface.
     */
    void releaseBitmapData(BitmapData bitmapData);
}
