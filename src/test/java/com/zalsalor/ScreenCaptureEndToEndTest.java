package com.zalsalor;

import org.junit.jupiter.api.Test;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The guest's capturer sends its screen through the wire format to the host's renderer, whose
 * window image must come to equal the screen, also after the screen changes.
 */
class ScreenCaptureEndToEndTest {
    private volatile Color color = Color.ORANGE;

    @Test
    void hostWindowImageFollowsTheGuestScreen() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        final JWindow[] window = new JWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new JWindow();
            window[0].setBounds(10, 20, 150, 100);
            window[0].setContentPane(new JComponent() {
                protected void paintComponent(Graphics graphics) {
                    graphics.setColor(color);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setColor(Color.BLUE);
                    graphics.drawString("guest screen", 10, 50);
                }
            });
            window[0].setVisible(true);
        });
        final ScreenCanvas canvas = new ScreenCanvas();
        final ScreenRenderer renderer = new ScreenRenderer(new Delegates.Consumer<Messages.MonitorInfo[]>() {
            public void accept(Messages.MonitorInfo[] monitorInfos) {
                canvas.setMonitorInfos(monitorInfos);
            }
        }, new Delegates.Supplier<Blittable[]>() {
            public Blittable[] get() {
                return new Blittable[] { canvas };
            }
        });
        ScreenCapturer capturer = new RobotScreenCapturer(new Services.MessagePreparerListener() {
            public void messageReady(Object message) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    MessageSerializer.getInstance().serialize(new DataOutputStream(bytes), message);
                    renderer.enqueueItem((Messages.ScreenMessage) MessageSerializer.getInstance().deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), Messages.ScreenMessage.class));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, null);
        capturer.setCodecIDs(Messages.ScreenCodecID.getScreenCodecIDs(Messages.ScreenCodecID.TrueColor_ZStandard.getValue(), Messages.ScreenCodecID.WebColor_Lzma.getValue()));
        renderer.ensureRunState(true, false);
        capturer.ensureRunState(true, false);
        try {
            Robot robot = new Robot();
            assertTrue(waitUntilCanvasShowsScreen(robot, canvas), "the host's image equals the guest's screen");
            color = Color.GREEN;
            window[0].repaint();
            assertTrue(waitUntilCanvasShowsScreen(robot, canvas), "the change reaches the host's image");
        } finally {
            capturer.ensureRunState(false, true);
            renderer.ensureRunState(false, true);
            SwingUtilities.invokeAndWait(() -> window[0].dispose());
        }
    }

    private boolean waitUntilCanvasShowsScreen(Robot robot, ScreenCanvas canvas) {
        Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        for (long deadline = System.currentTimeMillis() + 15000; System.currentTimeMillis() < deadline; Extensions.sleepQuietly(100)) {
            BufferedImage screen = robot.createScreenCapture(screenBounds);
            BitmapData shown = canvas.acquireBitmapData(new CoreRect(0, 0, screenBounds.width, screenBounds.height));
            if (shown != null && screen.getRGB(20, 30) == new Color(color.getRGB()).getRGB() && equalPixels(screen, shown)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equalPixels(BufferedImage screen, BitmapData shown) {
        for (int y = 0; y < screen.getHeight(); y++) {
            IntArraySegment row = shown.getRowRgbPixelData(y);
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) != (row.array[row.offset + x] & 0xFFFFFF)) {
                    return false;
                }
            }
        }
        return true;
    }
}
