/*
 * Captures 8-bit sound from a device stream in a loop, measures a level for each block, gates
 * silence, and sends the blocks as deflated sound data messages marked FIRST, MIDDLE or LAST. Each
 * pass of run rechecks which device to use, reads a block, computes its level with
 * calculateSoundLevel, and keeps a rolling peak for display. It then decides by a dynamic noise
 * threshold or a zero-level test whether to send, and sends through sendSoundDataMessage, which
 * converts samples to unsigned before compressing. Other threads set mute, the device choice and
 * whether playback is audible through volatile fields that the capture loop reads each block.
 * setLatestCaptureInfo tells the listener when sending starts or stops, and subclasses supply the
 * streams through openStream.
 */
package com.zalsalor;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.Deflater;

/** Provides sound capture and calculates sound levels while doing so */
public abstract class SoundCapturer extends CaptureThreadRunner implements Services.SoundDeviceManager {
    /** Provides hooks for knowing about events on a {@link SoundCapturer}. */
    public interface Listener extends Services.SoundDeviceManagerListener {
        /** Occurs when a sound device starts or stops sending captures */
        void sendingStartedOrStopped();
    }
    /** A listener that does nothing */
    public static class Adapter implements SoundCapturer.Listener {
        /**
         * Both callbacks do nothing, so an instance can be passed where no notifications are
         * wanted.
         */
        public void runningDeviceChanged() { }
        public void sendingStartedOrStopped() { }
    }

    /** Represents an open sound stream */
    protected static abstract class SoundStream implements Closeable {
        /**
         * With the default of false, run pauses sending whenever rendered sound is playing aloud.
         */
        public boolean hasEchoCancellation() { return false; }
        /**
         * Returns the number of bytes written into the buffer; run treats 0 as no data yet and
         * waits 10 ms before reading again, and any exception ends the inner capture loop so the
         * stream is closed and reopened.
         */
        public abstract int read(final ByteArraySegment buffer);
    }

    private TraceSource traceSource = new TraceSource(getClass(), false);
    private SoundCapturer.Listener listener;
    /**
     * Written only by the capture loop through setLatestCaptureInfo; null while no stream is
     * capturing, which counts as not sending.
     */
    private volatile Services.SoundCaptureInfo latestCaptureInfo;
    private volatile boolean isMutedByUser = false;
    /**
     * When non-null, run tries to switch to this device at its next device check.
     */
    private volatile String userSelectedDeviceID = null;
    /**
     * Changed only in tryChangeDeviceIfNotCurrent after an open succeeds, or set to null when the
     * stream is closed.
     */
    private volatile String runningDeviceID = null;
    /**
     * Compared with the loop's last check time, so a new selection forces a device check on the
     * next pass instead of waiting out the interval.
     */
    private volatile long lastUserSelectionTime = 0;
    private volatile boolean isSoundCurrentlyRenderedAloud = false; // true if the rendered sound is currently playing aloud
    private SoundFormat soundFormat;
    private boolean useDynamicSilenceThresholding;

    /**
     * The function passed to the base builds a stream info message for a given stream ID.
     */
    public SoundCapturer(final SoundFormat soundFormat, final boolean useDynamicNoiseThresholding, final Services.MessagePreparerListener messagePreparerListener, final Listener listener) {
        super(Constants.ThreadPriorityAboveNormal, false, messagePreparerListener, new Delegates.Function<Integer, Messages.SoundStreamInfoMessage>() {
            public Messages.SoundStreamInfoMessage apply(final Integer streamID) {
                return new Messages.SoundStreamInfoMessage(streamID);
            }
        });
        this.soundFormat = soundFormat;
        this.useDynamicSilenceThresholding = useDynamicNoiseThresholding;
        this.listener = listener;

        // Only 8-bit samples are accepted, because level calculation, ramping and unsigned
        // conversion each handle a sample as one signed byte.
        if (soundFormat.getBitsPerSample() != 8) throw new IllegalStateException(soundFormat.getBitsPerSample() + " bits per sample not supported");
    }

    /** Gets the format used for the sound samples */
    public SoundFormat getSoundFormat() {
        return soundFormat;
    }

    public Services.SoundCaptureInfo getLatestCaptureInfo() {
        return latestCaptureInfo;
    }

    public boolean isMutedByUser() {
        return isMutedByUser;
    }

    public void setMutedByUser(final boolean muted) {
        // Takes effect on the next captured block, where an ongoing transmission ends at once with
        // a ramped LAST segment instead of after the silence delay.
        isMutedByUser = muted;
        traceSource.traceMessage("Sending captures %s", muted ? "paused" : "resumed");
    }

    public String getUserSelectedDeviceID() {
        return userSelectedDeviceID;
    }

    public void setUserSelectedDeviceID(String userSelectedDeviceID) {
        this.userSelectedDeviceID = userSelectedDeviceID;
        // The selection time is updated after the ID, so a loop that sees the new time also sees
        // the new ID.
        lastUserSelectionTime = System.currentTimeMillis();
    }

    public String getRunningDeviceID() {
        return runningDeviceID;
    }

    public boolean isSoundCurrentlyRenderedAloud() {
        return isSoundCurrentlyRenderedAloud;
    }

    public void setSoundCurrentlyRenderedAloud(boolean isSoundCurrentlyRenderedAloud) {
        this.isSoundCurrentlyRenderedAloud = isSoundCurrentlyRenderedAloud;
    }

    /** Opens and returns a new sound stream for the specified device */
    protected abstract SoundStream openStream(String deviceID, boolean attemptRenderEchoCancellation) throws Exception;

    @Override
    protected void run(final int streamID, final Delegates.Supplier<Boolean> shouldKeepCapturingSupplier) throws Throwable {
        // sound data coder
        final SingleCallCoder coder = new DeflateEncoder(Deflater.DEFAULT_COMPRESSION, Deflater.DEFAULT_STRATEGY, true);

        // The coder lasts for the whole of run, so one deflate state spans all segments and
        // streams; the outer finally closes it even if run throws.
        try {
            // keep capturing, even across broken streams, until stopped
            while (shouldKeepCapturingSupplier.get()) {
                // display's sound levels, aggregated since the last update
                final Queue<Tuple.TuplePair<Long, Float>> soundLevels = new LinkedList<>();

                // sound data from the last captured block; is read one block late so sound can be ramped upward when it's not yet known that sound is starting
                ByteArraySegment lastSoundData = null;

                SoundStream soundStream = null;
                boolean currentlySending = false;
                long silenceStartTime = -1;
                long lastDeviceCheckTime = 0;
                // Noise statistics start again from defaults each time the inner loop restarts
                // after a stream failure.
                float noiseFloor = Constants.AudioDefaultNoiseFloor;
                // With a count of 1 this seed gives an initial noise standard deviation of
                // sqrt(0.09 / 1) = 0.3.
                float sumOfSquaredDifferencesBetweenNoiseLevelsAndNoiseFloor = 0.09f;
                int noiseLevelCount = 1;

                try {
                    // an exception exits this loop when the sound stream fails
                    while (shouldKeepCapturingSupplier.get()) {
                        boolean hasStreamChanged = false;

                        // A check runs when the interval has passed or a selection arrived after
                        // the last check. The user's device is tried first, and the default device
                        // only while nothing is running, so a user device that fails to open falls
                        // back to the default.
                        if (lastDeviceCheckTime < System.currentTimeMillis() - Constants.AudioDeviceCheckIntervalMilliseconds ||
                            lastDeviceCheckTime < lastUserSelectionTime) {
                            final SoundStream oldStream = soundStream;
                            if (userSelectedDeviceID != null) soundStream = tryChangeDeviceIfNotCurrent(userSelectedDeviceID, soundStream);
                            if (runningDeviceID == null) soundStream = tryChangeDeviceIfNotCurrent(tryGetDefaultDeviceID(), soundStream);
                            hasStreamChanged = !Extensions.equals(soundStream, oldStream);
                            lastDeviceCheckTime = System.currentTimeMillis();
                        }

                        // Ends the old device's transmission with an empty LAST segment before any
                        // data from the new stream is sent.
                        if (hasStreamChanged && currentlySending) {
                            sendSoundDataMessage(streamID, new ByteArraySegment(0), Messages.SegmentPosition.LAST, coder);
                            currentlySending = false;
                        }

                        // No device could be opened, so the loop waits and tries again at the next
                        // check.
                        if (soundStream == null) {
                            waitUnlessSignaled(Constants.AudioDeviceCheckIntervalMilliseconds);
                            continue;
                        }

                        // capture a block of sound
                        final BufferSegment soundDataBuffer = new BufferSegment(getSoundFormat().getNumBytesForMilliseconds(Constants.AudioSegmentMaxLengthMilliseconds));
                        // The buffer is sized for the maximum segment length but reading stops
                        // once the minimum is reached, so one read may overshoot the minimum; a
                        // stop request ends reading early, possibly with a partial block.
                        while (!isStopping() && soundDataBuffer.getCompletedCount() < soundFormat.getNumBytesForMilliseconds(Constants.AudioSegmentMinLengthMilliseconds)) {
                            final int bytesRead = soundStream.read(soundDataBuffer.getRemainingSegment());
                            soundDataBuffer.advance(bytesRead);
                            if (bytesRead == 0) waitUnlessSignaled(10);
                        }
                        // An empty block, possible only when stopping cut reading short, is
                        // skipped instead of analysed.
                        if (soundDataBuffer.getCompletedCount() == 0) continue;

                        final ByteArraySegment soundData = soundDataBuffer.getCompletedSegment();

                        // analyze sound data
                        final float soundLevel = calculateSoundLevel(soundData, getSoundFormat());
                        final long currentTime = System.currentTimeMillis();

                        // Starting from the previous display level makes the display hold its peak
                        // until that peak ages out of the window.
                        float displaySoundLevel = Math.max(latestCaptureInfo == null ? 0 : latestCaptureInfo.getSoundLevel(), soundLevel);
                        soundLevels.add(new Tuple.TuplePair<>(currentTime, soundLevel));

                        boolean recalculateDisplaySoundLevel = false;
                        // Removes entries older than the span; if a removed level was at least the
                        // display level, the peak may have left the window. For example, with a
                        // 1000 ms span, levels 0.8 at 0 ms and 0.3 at 600 ms, and a new 0.2 at
                        // 1200 ms, 0.8 is removed and the display drops to 0.3.
                        while (!soundLevels.isEmpty() && soundLevels.peek().getItem1() < currentTime - Constants.AudioSoundLevelSpanMilliseconds) {
                            recalculateDisplaySoundLevel |= soundLevels.remove().getItem2() >= displaySoundLevel;
                        }

                        // will need to recalculate if one was flushed from the queue
                        if (recalculateDisplaySoundLevel) {
                            displaySoundLevel = Collections.max(soundLevels, new Comparator<Tuple.TuplePair<Long, Float>>() {
                                public int compare(Tuple.TuplePair<Long, Float> o1, Tuple.TuplePair<Long, Float> o2) {
                                    return o1.getItem2() > o2.getItem2() ? 1 : o1.getItem2() < o2.getItem2() ? -1 : 0;
                                }
                            }).getItem2();
                        }

                        // Pauses for a user mute, or when sound is playing aloud and the stream
                        // reports no echo cancellation, since the capture could pick up that
                        // playback.
                        boolean sendingPaused = isMutedByUser || (!soundStream.hasEchoCancellation() && isSoundCurrentlyRenderedAloud);
                        boolean shouldSendSegment = !sendingPaused;
                        float[] diagnosticLevels = null;
                        if (useDynamicSilenceThresholding) {
                            // update noise floor
                            if (soundLevel < noiseFloor) {
                                // The floor moves a fixed share of the gap toward each block's
                                // level, at separate rates for falling and rising; with a share of
                                // 0.1, a floor of 0.2 and a level of 0.1, the floor becomes 0.19.
                                noiseFloor -= Constants.AudioNoiseFloorDecreaseProportion * (noiseFloor - soundLevel);
                            } else if (soundLevel > noiseFloor) {
                                noiseFloor += Constants.AudioNoiseFloorIncreaseProportion * (soundLevel - noiseFloor);
                            }

                            // update noise standard deviation
                            final double noiseStandardDeviation = Math.sqrt(sumOfSquaredDifferencesBetweenNoiseLevelsAndNoiseFloor / noiseLevelCount);

                            // update silence threshold
                            final double standardDeviationMultiplier = currentlySending ? Constants.AudioSilenceCloseThresholdStandardDeviationMultiplier : Constants.AudioSilenceOpenThresholdStandardDeviationMultiplier;
                            // The threshold is the floor plus a multiple of the noise deviation,
                            // with the deviation raised to a minimum. Separate multipliers for
                            // sending and not sending give different open and close thresholds;
                            // for example, a floor of 0.1, deviation 0.3 and multiplier 2 give
                            // 0.7.
                            final double silenceThreshold = noiseFloor + standardDeviationMultiplier * Math.max(noiseStandardDeviation, Constants.AudioMinEffectiveNoiseLevelStandardDeviation);

                            // Only levels below the threshold feed the deviation statistics, so
                            // louder sound does not widen the noise estimate; such blocks are
                            // treated as silent.
                            if (soundLevel < silenceThreshold) {
                                final float differenceBetweenNoiseLevelAndNoiseFloor = soundLevel - noiseFloor;
                                sumOfSquaredDifferencesBetweenNoiseLevelsAndNoiseFloor += differenceBetweenNoiseLevelAndNoiseFloor * differenceBetweenNoiseLevelAndNoiseFloor;
                                noiseLevelCount++;
                                shouldSendSegment = false;
                            }

                            // Noise floor and threshold are published with the capture info for
                            // display.
                            diagnosticLevels = new float[] { noiseFloor, (float)silenceThreshold };

                            traceSource.traceMessage("Captured %.3f sound level; noise floor: %.3f; noise stddev %.3f; silence threshold: %.3f; display sound level: %.3f", soundLevel, noiseFloor, noiseStandardDeviation, silenceThreshold, displaySoundLevel);
                        } else {
                            // Without dynamic thresholding, only a block in which every sample is
                            // 0 counts as silent.
                            if (soundLevel == 0) {
                                shouldSendSegment = false;
                            }
                        }

                        boolean sentAsLast = false;
                        if (shouldSendSegment) {
                            // Starting a transmission: the block held from the previous pass is
                            // ramped up and sent as FIRST, so sound just before the threshold was
                            // crossed is kept. With no held block, the current block is ramped and
                            // sent as FIRST below.
                            if (!currentlySending) {
                                if (lastSoundData == null) {
                                    // no segment available from the past to send
                                    rampSoundLevel(soundData, true, getSoundFormat());
                                } else {
                                    // got segment of sound available to send
                                    rampSoundLevel(lastSoundData, true, getSoundFormat());
                                    sendSoundDataMessage(streamID, lastSoundData, Messages.SegmentPosition.FIRST, coder);
                                    lastSoundData = null;
                                    currentlySending = true;
                                }
                            }

                            // After the branch above, currentlySending tells whether the current
                            // block follows a FIRST already sent.
                            sendSoundDataMessage(streamID, soundData, currentlySending ? Messages.SegmentPosition.MIDDLE : Messages.SegmentPosition.FIRST, coder);
                            currentlySending = true;
                            silenceStartTime = -1;
                        } else if (currentlySending) {
                            // Silence keeps MIDDLE segments going until it has lasted the length
                            // threshold; a pause ends the transmission at once. For example, with
                            // a 500 ms threshold and silence starting at 1000 ms, a block at 1400
                            // ms is MIDDLE and one at 1500 ms is ramped down and sent as LAST.
                            if (silenceStartTime < 0) {
                                silenceStartTime = currentTime;
                            }

                            if (sendingPaused || (currentTime - silenceStartTime) >= Constants.AudioSilenceLengthThresholdMilliseconds) {
                                // time to stop sending
                                rampSoundLevel(soundData, false, getSoundFormat());
                                sendSoundDataMessage(streamID, soundData, Messages.SegmentPosition.LAST, coder);
                                currentlySending = false;
                                sentAsLast = true;
                            } else {
                                // not yet
                                sendSoundDataMessage(streamID, soundData, Messages.SegmentPosition.MIDDLE, coder);
                            }
                        }

                        // A block sent as LAST is not held, so it cannot become the FIRST of the
                        // next transmission; every other block is held for one pass.
                        lastSoundData = sentAsLast ? null : soundData;
                        // Publishing the new info notifies the listener if the sending state
                        // changed.
                        setLatestCaptureInfo(new Services.SoundCaptureInfo(diagnosticLevels, displaySoundLevel, currentlySending));
                    }
                } catch (final Exception e) {
                    // A failing stream is reopened after the wait that a missing one gets.
                    traceSource.traceException(e);
                    waitUnlessStopping(Constants.AudioDeviceCheckIntervalMilliseconds);
                } finally {
                    // Passing null closes the stream and clears runningDeviceID, so the next pass
                    // opens a device from the start; null capture info reports not sending.
                    soundStream = tryChangeDeviceIfNotCurrent(null, soundStream);
                    setLatestCaptureInfo(null);
                }
            }
        } finally {
            // Runs even when run throws, so the coder is always closed.
            Extensions.closeQuietly(coder);
        }
    }

    /**
     * Null info counts as not sending, so the listener is notified only when the sending flag
     * actually flips, including when capture stops mid-transmission.
     */
    private void setLatestCaptureInfo(final Services.SoundCaptureInfo captureInfo) {
        // check for a change to whether we're sending
        final boolean previouslySending = latestCaptureInfo != null && latestCaptureInfo.isCurrentlySending();
        latestCaptureInfo = captureInfo;
        final boolean currentlySending = latestCaptureInfo != null && latestCaptureInfo.isCurrentlySending();
        if (currentlySending != previouslySending) {
            listener.sendingStartedOrStopped();
        }
    }

    private SoundStream tryChangeDeviceIfNotCurrent(final String deviceID, final SoundStream soundStream) {
        // Returns the given stream unchanged when that device is already running. The new stream
        // is opened before the old one is closed, so a failed open keeps both the old stream and
        // runningDeviceID; a null ID opens nothing and just closes the current stream.
        if (Extensions.equals(deviceID, runningDeviceID)) return soundStream;

        try {
            final SoundStream newStream = deviceID == null ? null : openStream(deviceID, false);
            Extensions.closeQuietly(soundStream);
            runningDeviceID = deviceID;
            listener.runningDeviceChanged();
            return newStream;
        } catch (final Exception e) {
            // keep the current stream
        }
        return soundStream;
    }

    private void sendSoundDataMessage(int streamID, final ByteArraySegment soundData, final Messages.SegmentPosition segmentPosition, final SingleCallCoder coder) throws IOException {
        // Converts the first byte of each sample in place, so the caller's buffer holds unsigned
        // samples once it has been sent.
        for (int i = soundData.offset; i < soundData.offset + soundData.count; i += getSoundFormat().getBytesPerSample()) soundData.array[i] = convertToUnsignedSample(soundData.array[i]);

        ByteArraySegment outputBuffer;
        // An empty segment skips the coder and carries an empty payload, as with the LAST marker
        // sent on a device change.
        if (soundData.count > 0) {
            final BufferProducer bufferProducer = new BufferProducer(soundData.count);
            coder.process(soundData, bufferProducer);
            // Completes the producer's current buffer so its bytes are included in the joined
            // output.
            bufferProducer.completeCurrent();
            outputBuffer = Extensions.joinSegments(bufferProducer.getCompletedBuffers());
        } else {
            outputBuffer = new ByteArraySegment(0);
        }

        final Messages.SoundDataMessage message = new Messages.SoundDataMessage();
        message.streamID = streamID;
        message.segmentPosition = segmentPosition;
        // The frame count comes from the uncompressed byte count, not the compressed payload.
        message.frameCount = getSoundFormat().getNumFrames(soundData.count);
        message.frameData = outputBuffer;
        messageReady(message);

        traceSource.traceMessage("Sent %s segment", segmentPosition);
    }

    /**
     * Splits the data into equal blocks of at least the minimum block length, takes each block's
     * peak absolute sample, and divides the average peak by the maximum amplitude. For example,
     * 1000 bytes with a 400-byte minimum gives divUp(1000, 400) = 3 blocks of divUp(1000, 3) = 334
     * bytes, the last holding 332.
     */
    private static float calculateSoundLevel(final ByteArraySegment soundData, final SoundFormat soundFormat) {
        final int numBlocks = Extensions.divUp(soundData.count, soundFormat.getNumBytesForMilliseconds(Constants.AudioSegmentSoundLevelMinBlockLengthMilliseconds));
        final int bytesPerBlock = Extensions.divUp(soundData.count, numBlocks);
        float sumOfBlockSampleLevels = 0;

        for (int blockOffset = soundData.offset; blockOffset < soundData.offset + soundData.count; blockOffset += bytesPerBlock) {
            float maxSampleLevel = 0;

            for (int sampleOffset = blockOffset;
                sampleOffset < soundData.offset + soundData.count && sampleOffset < blockOffset + bytesPerBlock;
                sampleOffset += soundFormat.getBytesPerSample()) {
                // Samples are still signed here, because conversion to unsigned happens only in
                // sendSoundDataMessage.
                final float sampleLevel = Math.abs(soundData.array[sampleOffset]);
                if (sampleLevel > maxSampleLevel) {
                    maxSampleLevel = sampleLevel;
                }
            }

            sumOfBlockSampleLevels += maxSampleLevel;
        }

        return sumOfBlockSampleLevels / numBlocks / Constants.AudioMaxSampleAmplitude;
    }

    private static byte convertToUnsignedSample(final byte signedSample) {
        // Subtracting 128 moves the signed range onto the unsigned one: -128 becomes 0, 0 becomes
        // 0x80 (128), and 127 becomes 0xFF (255).
        return (byte)(signedSample - 128);
    }

    /**
     * Scales samples linearly by frame index k out of numFrames: up by k / numFrames and down by
     * (numFrames - 1 - k) / numFrames, so with 4 frames the factors are 0, 1/4, 2/4, 3/4 going up.
     * It runs before unsigned conversion, so integer division pulls samples toward the signed
     * zero.
     */
    private static void rampSoundLevel(final ByteArraySegment soundData, boolean rampUp, final SoundFormat soundFormat) {
        int numFrames = soundFormat.getNumFrames(soundData.count);
        int frameIndex = -1;
        for (int i = soundData.offset; i < soundData.offset + soundData.count; i += soundFormat.getBytesPerSample()) {
            // Frame boundaries are found from the absolute array index, so frame counting follows
            // the array's frame alignment rather than the segment offset.
            if (i % soundFormat.getBytesPerFrame() == 0) ++frameIndex;
            soundData.array[i] = (byte)(soundData.array[i] * (rampUp ? frameIndex : numFrames - 1 - frameIndex) / numFrames);
        }
    }
}
