package com.zalsalor;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the decoding loop on the queue's own thread. A ScreenMessage drives either batch flushing,
 * monitor info changes, decoder input or region decoding.
 */
public class ScreenRenderer extends ThreadQueue<Messages.ScreenMessage> implements BufferStream.Listener {
    private Delegates.Consumer<Messages.MonitorInfo[]> monitorInfoChangeProcessor;
    private Delegates.Supplier<Blittable[]> targetProvider;

    public ScreenRenderer(Delegates.Consumer<Messages.MonitorInfo[]> monitorInfoChangeProcessor, Delegates.Supplier<Blittable[]> renderTargetProvider) {
        super(Constants.ThreadPriorityAboveNormal, false, Constants.ScreenRendererMaxQueueSizeBeforeEnqueueBlocks);
        this.monitorInfoChangeProcessor = Extensions.assertArgumentNonNull(monitorInfoChangeProcessor);
        this.targetProvider = Extensions.assertArgumentNonNull(renderTargetProvider);
    }


    @Override
    protected void run()
            throws Exception {

        Messages.ScreenCodecID activeCodecID = Messages.ScreenCodecID.Unknown;
        final CaptureStreamManager<Map<Messages.ScreenCodecID, ScreenCodec>> captureStreamManager = new CaptureStreamManager.SingleCaptureStreamManager<>(new CaptureStreamManager.StreamStateLifeCycleManager<Map<Messages.ScreenCodecID, ScreenCodec>>() {

            @Override
            public Map<Messages.ScreenCodecID, ScreenCodec> create() {
                return new HashMap<>();
            }


            @Override
            public void close(Map<Messages.ScreenCodecID, ScreenCodec> streamDecoderMap) {
                for (ScreenCodec decoder : streamDecoderMap.values()) {
                    Extensions.closeQuietly(decoder);
                }
            }
        });
        try {
            // Long.MAX_VALUE means no flush is pending; any other value is the time in
            // milliseconds at which open batched updates must be ended.
            long flushAtTickCount = Long.MAX_VALUE;
            while (!isStopping()) {
                Messages.ScreenMessage item = tryDequeueItem(flushAtTickCount);
                // Open batches are ended on an explicit flush, when no item was returned, or once
                // the deadline has passed even though items keep arriving.
                if ((item instanceof Messages.ScreenFlushMessage) || (item == null) || (System.currentTimeMillis() >= flushAtTickCount)) {
                    for (Blittable target : targetProvider.get()) {
                        Batchable batchable = Extensions.as(target, Batchable.class);
                        if ((batchable != null) && (batchable.isUpdateInProgress())) {
                            batchable.endUpdate();
                        }
                    }
                    flushAtTickCount = Long.MAX_VALUE;
                    // A flush message or an empty dequeue carries nothing else to handle. A real
                    // item that arrived after the deadline goes on to be processed.
                    if ((item instanceof Messages.ScreenFlushMessage) || (item == null)) {
                        continue;
                    }
                }
                // Only the first item after a flush sets the deadline, and later items do not push
                // it back. For an item at 1000, the deadline is 1200, and items at 1100 or 1150
                // leave it there.
                if (flushAtTickCount == Long.MAX_VALUE) {
                    flushAtTickCount = System.currentTimeMillis() + Constants.CanvasFlushIntervalMilliseconds;
                }

                // Items for which no stream state is returned are skipped.
                Map<Messages.ScreenCodecID, ScreenCodec> streamDecoderMap = captureStreamManager.getStreamState(item);
                if (streamDecoderMap != null) {
                    Messages.DesktopInfoMessage desktopInfoMessage = Extensions.as(item, Messages.DesktopInfoMessage.class);
                    Messages.ScreenDataMessage screenDataMessage = Extensions.as(item, Messages.ScreenDataMessage.class);
                    Messages.ScreenRegionStartMessage screenRegionStartMessage = Extensions.as(item, Messages.ScreenRegionStartMessage.class);
                    if (desktopInfoMessage != null) {
                        this.monitorInfoChangeProcessor.accept(desktopInfoMessage.monitorInfos);
                    } else if (screenDataMessage != null) {
                        // Data goes to the decoder of the codec chosen by the most recent region
                        // start; before any decoder of that codec exists, it is dropped.
                        ScreenCodec decoder = streamDecoderMap.get(activeCodecID);
                        if (decoder != null) {
                            decoder.setBuffer(screenDataMessage.data);
                        }
                    } else if (screenRegionStartMessage != null) {
                        activeCodecID = Messages.ScreenCodecID.fromInt(screenRegionStartMessage.codecID);
                        int decodeTargetIndex = -1;

                        Blittable[] targets = this.targetProvider.get();
                        BitmapData[] bitmapData = new BitmapData[targets.length];
                        // Batches opened here stay open until the next flush ends them, so several
                        // regions can share one update.
                        for (Blittable target : this.targetProvider.get()) {
                            Batchable batchable = Extensions.as(target, Batchable.class);
                            if ((batchable != null) && (!batchable.isUpdateInProgress())) {
                                batchable.beginUpdate();
                            }
                        }
                        try {
                            // Only one target may yield bitmap data for a region. A second one
                            // throws, and the finally block still releases what was acquired.
                            for (int i = 0; i < bitmapData.length; i++) {
                                bitmapData[i] = targets[i].acquireBitmapData(screenRegionStartMessage.bounds);
                                if (bitmapData[i] != null) {
                                    if (decodeTargetIndex != -1)
                                        throw new UnsupportedOperationException("Multiple targets not supported yet.");
                                    // Decoders are created once per codec and kept in the stream
                                    // state's map. They are reused across regions and closed when
                                    // that state is closed.
                                    ScreenCodec decoder = streamDecoderMap.get(activeCodecID);
                                    if (decoder == null) {
                                        decoder = ScreenCodec.createDecoder(this, activeCodecID);
                                        streamDecoderMap.put(activeCodecID, decoder);
                                    }
                                    decoder.process(bitmapData[i]);
                                    decodeTargetIndex = i;
                                }
                            }
                        } finally {
                            // Every acquired bitmap is released, even when decoding throws.
                            for (int i = 0; i < bitmapData.length; i++) {
                                if (bitmapData[i] != null) {
                                    targets[i].releaseBitmapData(bitmapData[i]);
                                }
                            }
                        }

                    }
                }
            }
        } finally {
            // Closing the manager closes every decoder through the close callback above.
            captureStreamManager.close();
        }
    }


    /**
     * This is passed to decoders as their listener. It takes the next queued item without the loop
     * seeing it, and only a data message's buffer is handed on.
     */
    public void needsBufferCycled(BufferStream stream) {
        Messages.ScreenMessage item = tryDequeueItem();
        if ((item instanceof Messages.ScreenDataMessage))
            stream.setBuffer(((Messages.ScreenDataMessage) item).data);
    }

}
