/*
 * Mutable integer size that toString prints as "640x480" when width=640 and height=480.
 */
package com.zalsalor;

public class CoreSize {
    @Order(0)
    public int width;
    @Order(1)
    public int height;

    /**
     * The no-argument constructor leaves both fields at zero.
     */
    public CoreSize() {
    }

    public CoreSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return String.format("%dx%d", width, height);
    }
}
