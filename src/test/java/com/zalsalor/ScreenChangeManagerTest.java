package com.zalsalor;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ScreenChangeManagerTest {
    private final BufferedImage screen = new BufferedImage(100, 70, BufferedImage.TYPE_INT_RGB);
    private final Blittable blittable = new Blittable() {
        public BitmapData acquireBitmapData(CoreRect bounds) {
            return new ImageBitmapData(screen, bounds);
        }

        public void releaseBitmapData(BitmapData bitmapData) {
        }
    };
    private final IncrementalScreenCapturer.ScreenChangeManager manager = new RobotScreenCapturer(null, null).new ScreenChangeManager(new CoreSize(100, 70), 32);
    private final CoreRect all = new CoreRect(0, 0, 100, 70);

    @Test
    void changedTilesAreDirtyUntilCleanedOnce() {
        manager.hashTiles(blittable, all, 8);
        // At first every tile is dirty: one rectangle, clamped to the screen.
        assertEquals(all, manager.cleanNextDirtyBounds(all, 200));
        assertNull(manager.cleanNextDirtyBounds(all, 200));
        manager.hashTiles(blittable, all, 8);
        assertNull(manager.cleanNextDirtyBounds(all, 200));

        // A pixel of the bottom right tile, which is 4 x 6 pixels.
        screen.setRGB(99, 69, 0x123456);
        manager.hashTiles(blittable, all, 8);
        assertEquals(new CoreRect(96, 64, 4, 6), manager.cleanNextDirtyBounds(all, 200));
        assertNull(manager.cleanNextDirtyBounds(all, 200));

        // Other codecs give another seed, which makes every tile dirty again.
        manager.hashTiles(blittable, all, 9);
        assertEquals(all, manager.cleanNextDirtyBounds(all, 200));
    }

    @Test
    void dirtyRectangleGrowsOnlyOverMostlyDirtyTiles() {
        manager.hashTiles(blittable, all, 8);
        manager.cleanNextDirtyBounds(all, 200);
        // Dirty tiles (column, row): (0,0) (1,0) (2,0), then (0,1) (1,1) and (3,1).
        int[][] dirtyTiles = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 0, 1 }, { 1, 1 }, { 3, 1 } };
        for (int[] tile : dirtyTiles) {
            screen.setRGB(tile[0] * 32 + 1, tile[1] * 32 + 1, 0xFFFFFF);
        }
        manager.hashTiles(blittable, all, 8);
        // Right over two dirty tiles, then down over 2 dirty of 3; not right again over 1 of 2.
        assertEquals(new CoreRect(0, 0, 96, 64), manager.cleanNextDirtyBounds(all, 200));
        assertEquals(new CoreRect(96, 32, 4, 32), manager.cleanNextDirtyBounds(all, 200));
        assertNull(manager.cleanNextDirtyBounds(all, 200));
    }
}
