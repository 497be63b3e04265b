package com.zalsalor;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * The guest's screen capturer: one monitor per screen device, captured with java.awt.Robot.
 */
public class RobotScreenCapturer extends IncrementalScreenCapturer {
    private static final int MinFrameIntervalMilliseconds = 100;
    private static final int MaxFrameIntervalMilliseconds = 1000;
    private static final int FrameDelayMultiple = 4;

    public RobotScreenCapturer(Services.MessagePreparerListener messagePreparerListener, WaitChecker waitChecker) {
        super(messagePreparerListener, waitChecker, MinFrameIntervalMilliseconds, MaxFrameIntervalMilliseconds, FrameDelayMultiple);
    }

    @Override
    protected MonitorManager[] createMonitorManagers() throws Throwable {
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        MonitorManager[] monitorManagers = new MonitorManager[devices.length];
        for (int i = 0; i < devices.length; i++) {
            monitorManagers[i] = new RobotMonitorManager(devices[i]);
        }
        return monitorManagers;
    }

    private static class RobotMonitorManager implements PullMonitorManager {
        private final Robot robot;
        private final CoreRect nativeBounds;

        RobotMonitorManager(GraphicsDevice device) throws AWTException {
            robot = new Robot(device);
            Rectangle bounds = device.getDefaultConfiguration().getBounds();
            nativeBounds = new CoreRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        public CoreRect getMonitorNativeBounds() {
            return nativeBounds;
        }

        /**
         * Captures the bounds (monitor coordinates); the result is read in monitor coordinates too.
         */
        public Blittable captureMonitor(final CoreRect bounds) {
            BufferedImage capture = robot.createScreenCapture(new Rectangle(nativeBounds.x + bounds.x, nativeBounds.y + bounds.y, bounds.width, bounds.height));
            final BufferedImage image;
            if (capture.getType() == BufferedImage.TYPE_INT_RGB) {
                image = capture;
            } else {
                image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
                image.getGraphics().drawImage(capture, 0, 0, null);
            }
            return new Blittable() {
                public BitmapData acquireBitmapData(CoreRect acquiredBounds) {
                    return new ImageBitmapData(image, acquiredBounds.offset(-bounds.x, -bounds.y));
                }

                public void releaseBitmapData(BitmapData bitmapData) {
                }
            };
        }

        public void close() {
        }
    }
}
