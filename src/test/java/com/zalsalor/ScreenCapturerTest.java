package com.zalsalor;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The guest's switch between the flat and the photographic codec, by the compression that the
 * lossless codecs measure.
 */
class ScreenCapturerTest {
    private final BufferedImage screen = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
    private final Blittable blittable = new Blittable() {
        public BitmapData acquireBitmapData(CoreRect bounds) {
            return new ImageBitmapData(screen, bounds);
        }

        public void releaseBitmapData(BitmapData bitmapData) {
        }
    };
    private final List<Object> sent = new ArrayList<Object>();
    private final IncrementalScreenCapturer capturer = new RobotScreenCapturer(new Services.MessagePreparerListener() {
        public void messageReady(Object message) {
            sent.add(message);
        }
    }, null);
    private final IncrementalScreenCapturer.ScreenChangeManager manager = capturer.new ScreenChangeManager(new CoreSize(128, 64), 32);
    private final ScreenCapturer.EncoderParameters parameters = new ScreenCapturer.EncoderParameters();
    private final Messages.ScreenCodecID[] codecIDs = Messages.ScreenCodecID.getScreenCodecIDs(Messages.ScreenCodecID.TrueColor_ZStandard.getValue(), Messages.ScreenCodecID.WebP.getValue());
    private final Random random = new Random(1);

    /** Draws a new frame, flat (text on a plain colour) or photographic (noise), and encodes it. */
    private void encodeFrame(boolean photo) throws Exception {
        Graphics graphics = screen.getGraphics();
        graphics.setColor(new Color(random.nextInt(0x1000000)));
        graphics.fillRect(0, 0, 128, 64);
        graphics.setColor(Color.BLACK);
        graphics.drawString("frame " + random.nextInt(), 4, 30);
        for (int y = 0; photo && y < 64; y++) {
            for (int x = 0; x < 128; x++) {
                screen.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        assertTrue(capturer.encode(1, parameters, codecIDs, blittable, new CoreRect(0, 0, 128, 64), 0, 0, manager));
    }

    /** The codecs of the regions sent since the last call; nothing of the local test coder goes out. */
    private List<Messages.ScreenCodecID> sentRegionCodecs() {
        List<Messages.ScreenCodecID> codecs = new ArrayList<Messages.ScreenCodecID>();
        boolean inRegion = false;
        for (Object message : sent) {
            if (message instanceof Messages.ScreenRegionStartMessage) {
                codecs.add(Messages.ScreenCodecID.fromInt(((Messages.ScreenRegionStartMessage) message).codecID));
                assertFalse(codecs.get(codecs.size() - 1).isLocal());
                inRegion = true;
            } else if (message instanceof Messages.ScreenFlushMessage) {
                inRegion = false;
            } else {
                assertTrue(inRegion, "data outside a region");
            }
        }
        sent.clear();
        return codecs;
    }

    @Test
    void flatContentStaysFlatAndPhotoContentSwitchesToPhotoAndBack() throws Exception {
        for (int i = 0; i < 20; i++) {
            encodeFrame(false);
        }
        assertFalse(parameters.usePhotoOrFlat);
        assertFalse(sentRegionCodecs().contains(Messages.ScreenCodecID.WebP));

        for (int i = 0; i < 3; i++) {
            encodeFrame(true);
        }
        assertTrue(parameters.usePhotoOrFlat);
        encodeFrame(true);
        List<Messages.ScreenCodecID> codecs = sentRegionCodecs();
        assertEquals(Messages.ScreenCodecID.WebP, codecs.get(codecs.size() - 1));

        // In photo mode only the test coder's sample of flat tiles brings the switch back.
        int frames = 0;
        while (parameters.usePhotoOrFlat && frames++ < 100) {
            encodeFrame(false);
        }
        assertFalse(parameters.usePhotoOrFlat);
        encodeFrame(false);
        codecs = sentRegionCodecs();
        assertEquals(Messages.ScreenCodecID.TrueColor_ZStandard, codecs.get(codecs.size() - 1));
    }
}
