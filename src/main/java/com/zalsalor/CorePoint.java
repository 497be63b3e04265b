/*
 * Mutable integer point that toString prints as "(3, 4)" when x=3 and y=4.
 */
package com.zalsalor;

public class CorePoint {
    @Order(0)
    public int x;
    @Order(1)
    public int y;

    public CorePoint() {
    }

    public CorePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return String.format("(%d, %d)", x, y);
    }
}
