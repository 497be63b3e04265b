package com.zalsalor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;

class SoundCapturerTest {
    private static final int BLOCK = 385; // 35 ms: five 7 ms level blocks of 77 bytes

    /** The guest's capturer on the stand-in device: each tone is sent FIRST, MIDDLE..., LAST, and the pauses are not. */
    @Test
    void capturesTheStandInToneInSegmentsAndHoldsBackThePauses() throws Exception {
        int toneMs = 300, pauseMs = 900, amplitude = 100;
        double frequency = 440;
        System.setProperty("zalsalor.stubs.tone", frequency + "," + amplitude + "," + toneMs + "," + pauseMs);
        List<Object> messages = new CopyOnWriteArrayList<>();
        JavaSoundCapturer capturer = new JavaSoundCapturer(new SoundFormat(), true, messages::add, new SoundCapturer.Adapter());
        capturer.setUserSelectedDeviceID("Stand-in tone");
        capturer.ensureRunState(true, false);
        try {
            await(() -> positions(messages).stream().filter(p -> p == Messages.SegmentPosition.LAST).count() >= 2, 20000);
        } finally {
            capturer.ensureRunState(false, true);
        }
        assertTrue(messages.get(0) instanceof Messages.SoundStreamInfoMessage);

        int toneFrames = 11025 * toneMs / 1000, pauseFrames = 11025 * pauseMs / 1000, period = toneFrames + pauseFrames;
        List<Messages.SoundDataMessage> run = new ArrayList<>();
        int runs = 0;
        for (Object message : messages.subList(1, messages.size())) {
            Messages.SoundDataMessage data = (Messages.SoundDataMessage) message;
            assertEquals(run.isEmpty() ? Messages.SegmentPosition.FIRST : data.segmentPosition == Messages.SegmentPosition.LAST ? Messages.SegmentPosition.LAST : Messages.SegmentPosition.MIDDLE, data.segmentPosition);
            run.add(data);
            if (data.segmentPosition != Messages.SegmentPosition.LAST) continue;
            if (++runs > 2) break;

            // the MIDDLE segments are the line's frames from some position on, as unsigned bytes
            byte[] middle = new byte[0];
            for (Messages.SoundDataMessage segment : run.subList(1, run.size() - 1)) middle = concat(middle, inflate(segment));
            int start = -1;
            for (int n = 0; n < period && start < 0; n++) {
                boolean matches = true;
                for (int i = 0; i < middle.length && matches; i++) matches = middle[i] == (byte) (tone(n + i, frequency, amplitude, toneFrames, pauseFrames) - 128);
                if (matches) start = n;
            }
            assertTrue(start >= 0, "MIDDLE segments are the tone's samples");
            // they hold the whole tone and less than the pause
            assertTrue(start < pauseFrames + 11025 * 45 / 1000 && start + middle.length > period && middle.length < period, "start " + start + ", length " + middle.length);
            run.clear();
        }
    }

    private static int tone(int n, double frequency, int amplitude, int toneFrames, int pauseFrames) {
        int k = n % (toneFrames + pauseFrames) - pauseFrames;
        return k < 0 ? 0 : (int) Math.round(amplitude * StrictMath.sin(2 * Math.PI * frequency * k / 11025));
    }

    @Test
    void levelIsTheMeanOfTheSevenMillisecondPeaks() throws Exception {
        try (ScriptedCapturer capturer = new ScriptedCapturer(false)) {
            byte[] block = new byte[BLOCK];
            block[3] = -128;
            block[77 + 5] = 64;
            block[77 + 6] = -20;
            capturer.feed(block);
            assertEquals((128 + 64) / 5f / 128f, capturer.getLatestCaptureInfo().getSoundLevel(), 1e-6);
        }
    }

    @Test
    void silenceThresholdFollowsTheNoiseAndHoldsSixHundredMilliseconds() throws Exception {
        try (ScriptedCapturer capturer = new ScriptedCapturer(true)) {
            capturer.feed(constant(64)); // level 0.5: below the first threshold of 0.75
            for (int i = 0; i < 30; i++) capturer.feed(constant(13)); // steady noise at 0.1
            assertEquals(List.of(), capturer.positions());
            capturer.feed(constant(64)); // now above the threshold learnt from the noise
            assertEquals(List.of(Messages.SegmentPosition.FIRST, Messages.SegmentPosition.MIDDLE), capturer.positions());
            long silenceStart = System.currentTimeMillis();
            await(() -> {
                capturer.feed(constant(13));
                return capturer.positions().contains(Messages.SegmentPosition.LAST);
            }, 10000);
            assertTrue(System.currentTimeMillis() - silenceStart >= 600);
            List<Messages.SegmentPosition> positions = capturer.positions();
            assertEquals(Messages.SegmentPosition.LAST, positions.get(positions.size() - 1));
            assertTrue(positions.subList(1, positions.size() - 1).stream().allMatch(p -> p == Messages.SegmentPosition.MIDDLE), positions.toString());
        }
        try (ScriptedCapturer capturer = new ScriptedCapturer(false)) {
            capturer.feed(constant(0));
            assertEquals(List.of(), capturer.positions()); // without the dynamic threshold only zero is silence
            capturer.feed(constant(1));
            assertEquals(List.of(Messages.SegmentPosition.FIRST, Messages.SegmentPosition.MIDDLE), capturer.positions());
        }
    }

    @Test
    void mutingEndsTheSegmentsAtOnceRampedDownAndUnmutingStartsThemAgainRampedUp() throws Exception {
        AtomicInteger sendingChanges = new AtomicInteger();
        try (ScriptedCapturer capturer = new ScriptedCapturer(false, sendingChanges)) {
            capturer.feed(constant(100), constant(-100));
            capturer.setMutedByUser(true);
            capturer.feed(constant(50));
            assertEquals(2, sendingChanges.get());
            capturer.setMutedByUser(false);
            capturer.feed(constant(30)); // the block sent as LAST is no lead-in: this one ramps up
            byte[] up = new byte[BLOCK], middle = new byte[BLOCK], down = new byte[BLOCK], upAgain = new byte[BLOCK];
            for (int k = 0; k < BLOCK; k++) {
                up[k] = (byte) (100 * k / BLOCK - 128);
                middle[k] = (byte) (-100 - 128);
                down[k] = (byte) (50 * (BLOCK - 1 - k) / BLOCK - 128);
                upAgain[k] = (byte) (30 * k / BLOCK - 128);
            }
            List<Messages.SoundDataMessage> sent = capturer.dataMessages();
            assertEquals(List.of(Messages.SegmentPosition.FIRST, Messages.SegmentPosition.MIDDLE, Messages.SegmentPosition.LAST, Messages.SegmentPosition.FIRST), capturer.positions());
            assertEquals(3, sendingChanges.get());
            assertArrayEquals(up, inflate(sent.get(0)));
            assertArrayEquals(middle, inflate(sent.get(1)));
            assertArrayEquals(down, inflate(sent.get(2)));
            assertArrayEquals(upAgain, inflate(sent.get(3)));
        }
    }

    /** A capturer whose one device gives the blocks the test feeds it, one block a read. */
    private static class ScriptedCapturer extends SoundCapturer {
        private final List<Object> messages;
        private final ConcurrentLinkedQueue<byte[]> blocks = new ConcurrentLinkedQueue<>();
        private final AtomicInteger served = new AtomicInteger();
        private final AtomicInteger processed = new AtomicInteger();

        ScriptedCapturer(boolean useDynamicSilenceThresholding) {
            this(useDynamicSilenceThresholding, new AtomicInteger());
        }

        ScriptedCapturer(boolean useDynamicSilenceThresholding, AtomicInteger sendingChanges) {
            this(useDynamicSilenceThresholding, sendingChanges, new CopyOnWriteArrayList<>());
        }

        private ScriptedCapturer(boolean useDynamicSilenceThresholding, AtomicInteger sendingChanges, List<Object> messages) {
            super(new SoundFormat(), useDynamicSilenceThresholding, messages::add, new SoundCapturer.Adapter() {
                public void sendingStartedOrStopped() {
                    sendingChanges.incrementAndGet();
                }
            });
            this.messages = messages;
            ensureRunState(true, false);
        }

        /** Hands the blocks to the capture loop and waits until it has processed them. */
        void feed(byte[]... newBlocks) {
            int target = processed.get() + newBlocks.length;
            blocks.addAll(Arrays.asList(newBlocks));
            await(() -> processed.get() >= target, 10000);
        }

        List<Messages.SoundDataMessage> dataMessages() {
            List<Messages.SoundDataMessage> result = new ArrayList<>();
            for (Object message : messages) if (message instanceof Messages.SoundDataMessage) result.add((Messages.SoundDataMessage) message);
            return result;
        }

        List<Messages.SegmentPosition> positions() {
            return SoundCapturerTest.positions(messages);
        }

        public List<Services.SoundDeviceInfo> getDevices() {
            return List.of(new Services.SoundDeviceInfo("scripted", "scripted"));
        }

        public String tryGetDefaultDeviceID() {
            return "scripted";
        }

        @Override
        protected SoundStream openStream(String deviceID, boolean attemptRenderEchoCancellation) {
            return new SoundStream() {
                public int read(ByteArraySegment buffer) {
                    // a read comes only after the blocks read before it have been processed
                    processed.set(served.get());
                    byte[] block = blocks.poll();
                    if (block == null) return 0;
                    System.arraycopy(block, 0, buffer.array, buffer.offset, block.length);
                    served.incrementAndGet();
                    return block.length;
                }

                public void close() {
                }
            };
        }
    }

    private static List<Messages.SegmentPosition> positions(List<Object> messages) {
        List<Messages.SegmentPosition> result = new ArrayList<>();
        for (Object message : messages) if (message instanceof Messages.SoundDataMessage) result.add(((Messages.SoundDataMessage) message).segmentPosition);
        return result;
    }

    private static byte[] constant(int sample) {
        byte[] block = new byte[BLOCK];
        Arrays.fill(block, (byte) sample);
        return block;
    }

    private static byte[] inflate(Messages.SoundDataMessage message) throws Exception {
        Inflater inflater = new Inflater(true);
        inflater.setInput(message.frameData.array, message.frameData.offset, message.frameData.count);
        byte[] samples = new byte[message.frameCount];
        assertEquals(samples.length, inflater.inflate(samples));
        assertTrue(inflater.finished() || inflater.getRemaining() == 0);
        inflater.end();
        return samples;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static void await(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
