package com.zalsalor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScreenRendererTest {
    private final List<Object> messages = Collections.synchronizedList(new ArrayList<Object>());
    private final ScreenCapturer capturer = new ScreenCapturer(new Services.MessagePreparerListener() {
        public void messageReady(Object message) {
            messages.add(message);
        }
    }, null, ScreenCapturer.CaptureLevel.LIVE) {
        protected void run(int streamID, Delegates.Supplier<Boolean> shouldKeepCapturingSupplier, EncoderParameters encoderParameters) {
        }
    };
    private ScreenRenderer renderer;
    private Messages.ScreenCodecID codecID = Messages.ScreenCodecID.TrueColor_DeflateDefault;

    /**
     * Sends, as the capturer does, a region of one color.
     */
    private void encodeRegion(int streamID, CoreRect bounds, int color) throws Exception {
        BufferedImage image = new BufferedImage(bounds.getRight(), bounds.getBottom(), BufferedImage.TYPE_INT_RGB);
        for (int y = bounds.y; y < bounds.getBottom(); y++) {
            for (int x = bounds.x; x < bounds.getRight(); x++) {
                image.setRGB(x, y, color);
            }
        }
        capturer.encode(streamID, new ScreenCapturer.EncoderParameters(), codecID, new Blittable() {
            public BitmapData acquireBitmapData(CoreRect acquiredBounds) {
                return new ImageBitmapData(image, acquiredBounds);
            }

            public void releaseBitmapData(BitmapData bitmapData) {
            }
        }, bounds, 0, 0);
    }

    private void render(final Blittable target) {
        renderer = new ScreenRenderer(new Delegates.Consumer<Messages.MonitorInfo[]>() {
            public void accept(Messages.MonitorInfo[] monitorInfos) {
            }
        }, new Delegates.Supplier<Blittable[]>() {
            public Blittable[] get() {
                return new Blittable[] { target };
            }
        });
        for (Object message : messages) {
            renderer.enqueueItem((Messages.ScreenMessage) message);
        }
        messages.clear();
        renderer.ensureRunState(true, false);
    }

    private static void waitFor(Delegates.Supplier<Boolean> condition) {
        for (long deadline = System.currentTimeMillis() + 10000; !condition.get() && System.currentTimeMillis() < deadline; ) {
            Extensions.sleepQuietly(10);
        }
        assertTrue(condition.get());
    }

    @AfterEach
    void stop() {
        renderer.ensureRunState(false, true);
    }

    @Test
    void regionsUpToAFlushShareOneUpdate() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        class RecordingTarget implements Blittable, Batchable {
            volatile boolean updateInProgress;

            public BitmapData acquireBitmapData(CoreRect bounds) {
                events.add("acquire");
                return new ImageBitmapData(image, bounds);
            }

            public void releaseBitmapData(BitmapData bitmapData) {
                events.add("release");
            }

            public boolean isUpdateInProgress() {
                return updateInProgress;
            }

            public void beginUpdate() {
                events.add("begin");
                updateInProgress = true;
            }

            public void endUpdate() {
                events.add("end");
                updateInProgress = false;
            }
        }
        RecordingTarget target = new RecordingTarget();
        messages.add(new Messages.ScreenMessage(1));
        encodeRegion(1, new CoreRect(0, 0, 8, 8), 0xFF0000);
        encodeRegion(1, new CoreRect(8, 0, 8, 8), 0x00FF00);
        messages.add(new Messages.ScreenFlushMessage());
        ((Messages.ScreenMessage) messages.get(messages.size() - 1)).streamID = 1;
        render(target);
        waitFor(() -> events.contains("end"));
        assertEquals(Arrays.asList("begin", "acquire", "release", "acquire", "release", "end"), events);

        // Without a flush, the update ends once no more items come.
        events.clear();
        encodeRegion(1, new CoreRect(0, 8, 8, 8), 0x0000FF);
        for (Object message : messages) {
            renderer.enqueueItem((Messages.ScreenMessage) message);
        }
        waitFor(() -> events.contains("end"));
        assertEquals(Arrays.asList("begin", "acquire", "release", "end"), events);
        assertEquals(0x0000FF, image.getRGB(0, 8) & 0xFFFFFF);
    }

    @Test
    void messagesOfAStaleStreamAreSkipped() throws Exception {
        final ScreenCanvas canvas = new ScreenCanvas();
        messages.add(new Messages.ScreenMessage(1));
        encodeRegion(1, new CoreRect(0, 0, 32, 32), 0xFF0000);
        messages.add(new Messages.ScreenMessage(2));
        encodeRegion(2, new CoreRect(32, 0, 32, 32), 0x0000FF);
        // Late items of stream 1, then one more region of stream 2.
        encodeRegion(1, new CoreRect(32, 0, 32, 32), 0x00FF00);
        encodeRegion(2, new CoreRect(64, 0, 32, 32), 0xFFFF00);
        render(canvas);
        final BitmapData bitmapData = canvas.acquireBitmapData(new CoreRect(0, 0, 96, 32));
        waitFor(() -> (bitmapData.getRowRgbPixelData(0).array[bitmapData.getRowRgbPixelData(0).offset + 64] & 0xFFFFFF) == 0xFFFF00);
        IntArraySegment row = bitmapData.getRowRgbPixelData(31);
        assertEquals(0xFF0000, row.array[row.offset] & 0xFFFFFF);
        assertEquals(0x0000FF, row.array[row.offset + 32] & 0xFFFFFF);
        assertEquals(0x0000FF, row.array[row.offset + 63] & 0xFFFFFF);
    }

    @Test
    void dataOfARegionThatNoTargetTakesIsDropped() throws Exception {
        final ScreenCanvas canvas = new ScreenCanvas();
        messages.add(new Messages.ScreenMessage(1));
        codecID = Messages.ScreenCodecID.TrueColor_Raw;
        encodeRegion(1, new CoreRect(4000, 0, 8, 8), 0x00FF00); // outside the canvas
        codecID = Messages.ScreenCodecID.TrueColor_DeflateDefault;
        encodeRegion(1, new CoreRect(0, 0, 8, 8), 0x0000FF);
        render(canvas);
        final BitmapData bitmapData = canvas.acquireBitmapData(new CoreRect(0, 0, 8, 8));
        waitFor(() -> (bitmapData.getRowRgbPixelData(7).array[bitmapData.getRowRgbPixelData(7).offset + 7] & 0xFFFFFF) == 0x0000FF);
    }
}
