package com.zalsalor;

import java.io.IOException;

public abstract class ScreenCapturer extends CaptureThreadRunner {
    public interface WaitChecker {
        int getOutgoingQueueDepth();
    }

    public enum CaptureLevel {
        LIVE
    }

    public static class EncoderParameters {
        public boolean usePhotoOrFlat;
    }

    public interface MonitorManager {
        CoreRect getMonitorNativeBounds();

        void close();
    }

    public interface PullMonitorManager extends MonitorManager {
        Blittable captureMonitor(CoreRect bounds);
    }

    public interface StreamMonitorManager extends MonitorManager {
        void updateScreenData();

        boolean hasDirtyData();

        CoreRect getScreenDirtyBounds();

        Blittable getMonitorBlittable();
    }

    public static class InvalidMonitorException extends Exception {
    }

    public ScreenCapturer(Services.MessagePreparerListener messagePreparerListener, WaitChecker waitChecker, CaptureLevel captureLevel) {
        super(6, false, messagePreparerListener, new Delegates.Function<Integer, Messages.ScreenMessage>() {
            public Messages.ScreenMessage apply(Integer streamID) {
                return new Messages.ScreenMessage(streamID);
            }
        });
    }

    @Override
    protected void run(int streamID, Delegates.Supplier<Boolean> shouldKeepCapturingSupplier) throws Throwable {
        throw new UnsupportedOperationException("comes with issue 4");
    }

    protected abstract void run(int streamID, Delegates.Supplier<Boolean> shouldKeepCapturingSupplier, EncoderParameters encoderParameters) throws Throwable;

    protected void updateViewport(CoreRect viewport) {
        throw new UnsupportedOperationException("comes with issue 4");
    }

    protected CoreRect getViewport() {
        throw new UnsupportedOperationException("comes with issue 4");
    }

    protected Messages.ScreenCodecID[] getCodecIDs() {
        throw new UnsupportedOperationException("comes with issue 4");
    }

    protected boolean shouldWait() {
        throw new UnsupportedOperationException("comes with issue 4");
    }

    protected void encode(int streamID, EncoderParameters encoderParameters, Messages.ScreenCodecID codecID, Blittable blittable, CoreRect bounds, int blittableVirtualOffsetX, int blittableVirtualOffsetY) throws IOException {
        throw new UnsupportedOperationException("comes with issue 4");
    }
}
