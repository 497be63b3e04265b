package com.zalsalor;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class ScreenCodecTest {
    /**
     * Two regions go through one encoder and one decoder, as in one capture stream; the decoder is
     * given only the first region's data while it decodes that region, as the renderer would have
     * no more yet.
     */
    @ParameterizedTest
    @EnumSource(value = Messages.ScreenCodecID.class, names = "Unknown", mode = EnumSource.Mode.EXCLUDE)
    void roundTripsRegionsOfOneStream(Messages.ScreenCodecID codecID) throws Exception {
        BufferedImage source = new BufferedImage(70, 50, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                // Web colors, so that only Grayscale, Yuv and WebP lose anything.
                source.setRGB(x, y, (x / 7 % 6 * 51) << 16 | (y / 5 % 6 * 51) << 8 | ((x + y) / 3 % 6 * 51));
            }
        }
        CoreRect[] regions = { new CoreRect(0, 0, 70, 30), new CoreRect(5, 30, 60, 20) };

        final List<ByteArraySegment> written = new ArrayList<ByteArraySegment>();
        BufferStream.Listener writeListener = new BufferStream.Listener() {
            public void needsBufferCycled(BufferStream stream) {
                if (stream.getPosition() > 0) {
                    written.add(new ByteArraySegment(java.util.Arrays.copyOf(stream.getBuffer().array, stream.getPosition())));
                }
                stream.setBuffer(new ByteArraySegment(Constants.DataMessagePayloadSize));
            }
        };
        final ArrayDeque<ByteArraySegment> readable = new ArrayDeque<ByteArraySegment>();
        BufferStream.Listener readListener = new BufferStream.Listener() {
            public void needsBufferCycled(BufferStream stream) {
                if (readable.isEmpty()) {
                    fail("The decoder read past its region.");
                }
                stream.setBuffer(readable.poll());
            }
        };
        ScreenCodec encoder = ScreenCodec.createEncoder(writeListener, codecID);
        ScreenCodec decoder = ScreenCodec.createDecoder(readListener, codecID);
        BufferedImage decoded = new BufferedImage(70, 50, BufferedImage.TYPE_INT_RGB);
        for (CoreRect region : regions) {
            encoder.process(new ImageBitmapData(source, region));
            writeListener.needsBufferCycled(encoder);
            readable.addAll(written);
            written.clear();
            decoder.process(new ImageBitmapData(decoded, region));
            // Data that the decoder did not need reaches it as the renderer's loop would hand it on.
            while (!readable.isEmpty()) {
                decoder.setBuffer(readable.poll());
            }
        }
        decoder.close();

        long totalDifference = 0;
        for (CoreRect region : regions) {
            for (int y = region.y; y < region.getBottom(); y++) {
                for (int x = region.x; x < region.getRight(); x++) {
                    int expected = source.getRGB(x, y), actual = decoded.getRGB(x, y);
                    if (codecID.name().startsWith("Grayscale")) {
                        int luminance = (int) Math.round(0.299 * (expected >> 16 & 0xFF) + 0.587 * (expected >> 8 & 0xFF) + 0.114 * (expected & 0xFF));
                        expected = 0xFF000000 | luminance * 0x010101;
                    }
                    for (int shift = 0; shift < 24; shift += 8) {
                        totalDifference += Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF));
                    }
                }
            }
        }
        if (codecID.name().startsWith("Yuv") || codecID == Messages.ScreenCodecID.WebP) {
            // WebP (lossy, with halved color resolution) blurs the fine pattern much more than Yuv rounds it.
            assertTrue(totalDifference / (3.0 * (70 * 30 + 60 * 20)) < (codecID == Messages.ScreenCodecID.WebP ? 20 : 2), "total difference " + totalDifference);
        } else {
            assertEquals(0, totalDifference);
        }
    }
}
