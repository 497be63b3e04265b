package com.zalsalor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ScreenCapturer extends CaptureThreadRunner implements BufferStream.Listener {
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

    private final WaitChecker waitChecker;
    private final EncoderParameters encoderParameters = new EncoderParameters();
    private volatile CoreRect viewport;
    private volatile Messages.ScreenCodecID[] codecIDs;
    private final Map<Messages.ScreenCodecID, ScreenCodec> encoders = new HashMap<Messages.ScreenCodecID, ScreenCodec>();
    private int encodersStreamID;
    private boolean sendsEncodedData;
    private long encodedByteCount;
    private double compressionAverage, compressionVariance;

    public ScreenCapturer(Services.MessagePreparerListener messagePreparerListener, WaitChecker waitChecker, CaptureLevel captureLevel) {
        super(Constants.ThreadPriorityAboveNormal, false, messagePreparerListener, new Delegates.Function<Integer, Messages.ScreenMessage>() {
            public Messages.ScreenMessage apply(Integer streamID) {
                return new Messages.ScreenMessage(streamID);
            }
        });
        this.waitChecker = waitChecker;
    }

    @Override
    protected void run(int streamID, Delegates.Supplier<Boolean> shouldKeepCapturingSupplier) throws Throwable {
        run(streamID, shouldKeepCapturingSupplier, encoderParameters);
    }

    protected abstract void run(int streamID, Delegates.Supplier<Boolean> shouldKeepCapturingSupplier, EncoderParameters encoderParameters) throws Throwable;

    /**
     * The renderer reads the monitors from a DesktopInfoMessage, so a DesktopSizeMessageOld goes
     * out as one.
     */
    @Override
    protected void messageReady(Object message) {
        if (message instanceof Messages.DesktopSizeMessageOld) {
            Messages.DesktopInfoMessage desktopInfoMessage = new Messages.DesktopInfoMessage();
            desktopInfoMessage.streamID = ((Messages.DesktopSizeMessageOld) message).streamID;
            CoreRect[] monitorVirtualBounds = ((Messages.DesktopSizeMessageOld) message).monitorVirtualBounds;
            desktopInfoMessage.monitorInfos = new Messages.MonitorInfo[monitorVirtualBounds.length];
            for (int i = 0; i < monitorVirtualBounds.length; i++) {
                desktopInfoMessage.monitorInfos[i] = new Messages.MonitorInfo();
                desktopInfoMessage.monitorInfos[i].virtualBounds = monitorVirtualBounds[i];
            }
            message = desktopInfoMessage;
        }
        super.messageReady(message);
    }

    protected void updateViewport(CoreRect viewport) {
        this.viewport = viewport;
    }

    protected CoreRect getViewport() {
        return viewport;
    }

    protected Messages.ScreenCodecID[] getCodecIDs() {
        return codecIDs;
    }

    /**
     * Takes effect in the running stream; restartCaptureStreams starts a new one.
     */
    public void setCodecIDs(Messages.ScreenCodecID[] codecIDs) {
        this.codecIDs = codecIDs;
    }

    /**
     * True while more messages wait to be sent than Constants.CaptureMaxQueueDepth.
     */
    protected boolean shouldWait() {
        return waitChecker != null && waitChecker.getOutgoingQueueDepth() > Constants.CaptureMaxQueueDepth;
    }

    /**
     * Sends a ScreenRegionStartMessage for the bounds (moved by the blittable's virtual offset), then
     * the bounds' pixels encoded with the codec as ScreenDataMessages; a local codec's output is only
     * measured, not sent. Each stream has its own encoders.
     */
    protected void encode(int streamID, EncoderParameters encoderParameters, Messages.ScreenCodecID codecID, Blittable blittable, CoreRect bounds, int blittableVirtualOffsetX, int blittableVirtualOffsetY) throws IOException {
        synchronized (this.encoderParameters) {
            if (streamID != encodersStreamID) {
                encoders.clear();
                encodersStreamID = streamID;
            }
            ScreenCodec encoder = encoders.get(codecID);
            if (encoder == null) {
                encoder = ScreenCodec.createEncoder(this, codecID);
                encoders.put(codecID, encoder);
            }
            sendsEncodedData = !codecID.isLocal();
            if (sendsEncodedData) {
                Messages.ScreenRegionStartMessage screenRegionStartMessage = new Messages.ScreenRegionStartMessage();
                screenRegionStartMessage.streamID = streamID;
                screenRegionStartMessage.bounds = bounds.offset(blittableVirtualOffsetX, blittableVirtualOffsetY);
                screenRegionStartMessage.codecID = codecID.getValue();
                messageReady(screenRegionStartMessage);
            }
            encodedByteCount = 0;
            BitmapData bitmapData = blittable.acquireBitmapData(bounds);
            try {
                encoder.process(bitmapData);
            } finally {
                blittable.releaseBitmapData(bitmapData);
            }
            needsBufferCycled(encoder);
            // A photographic codec's size tells nothing of the content; the test coder measures
            // it in photo mode.
            if (!codecID.isPhotographic()) {
                updateUsePhotoOrFlat(encoderParameters, (double) encodedByteCount / ((long) bounds.width * bounds.height * Integer.BYTES));
            }
        }
    }

    /**
     * Keeps the weighted running average and variance of the compression (encoded bytes per raw
     * pixel byte) and switches to photo once the average passes EncoderUsePhotoThreshold. It goes
     * back to flat only once the average and its standard deviation together are under
     * EncoderUseFlatThreshold, so that the rare photo tile among flat ones keeps photo mode.
     */
    private void updateUsePhotoOrFlat(EncoderParameters encoderParameters, double compression) {
        double difference = compression - compressionAverage;
        compressionAverage += Constants.EncoderCompressionAverageWeight * difference;
        compressionVariance += Constants.EncoderCompressionVarianceWeight * (difference * difference - compressionVariance);
        if (compressionAverage > Constants.EncoderUsePhotoThreshold) {
            encoderParameters.usePhotoOrFlat = true;
        } else if (compressionAverage + Math.sqrt(compressionVariance) < Constants.EncoderUseFlatThreshold) {
            encoderParameters.usePhotoOrFlat = false;
        }
    }

    /**
     * Counts what an encoder wrote, sends it as a ScreenDataMessage unless its codec is local, and
     * gives the encoder a new buffer.
     */
    public void needsBufferCycled(BufferStream stream) {
        encodedByteCount += stream.getPosition();
        if (sendsEncodedData && stream.getPosition() > 0) {
            Messages.ScreenDataMessage screenDataMessage = new Messages.ScreenDataMessage();
            screenDataMessage.streamID = encodersStreamID;
            screenDataMessage.data = stream.getBuffer();
            screenDataMessage.data.count = stream.getPosition();
            messageReady(screenDataMessage);
        }
        stream.setBuffer(ByteArraySegment.createInstance(Constants.DataMessagePayloadSize));
    }
}
