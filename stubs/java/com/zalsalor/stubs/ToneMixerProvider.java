package com.zalsalor.stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stands in for a microphone: a javax.sound.sampled mixer ("Stand-in tone") whose capture line
 * gives, in real time, a sine tone with pauses, as 8-bit signed mono samples at 11025 Hz. Found by
 * JavaSound when this class's META-INF/services entry is on the classpath.
 * <p>
 * The system property zalsalor.stubs.tone sets the sound as "frequencyHz,amplitude,toneMs,pauseMs"
 * (default 440,100,1000,1500). Frame n of the line, counted from start(), is 0 during the first
 * pauseMs of each period of pauseMs + toneMs, and round(amplitude * sin(2 pi frequency k / 11025))
 * at frame k of the tone after that.
 */
public class ToneMixerProvider extends MixerProvider {
    public static final String SETTING = "zalsalor.stubs.tone";
    public static final AudioFormat FORMAT = new AudioFormat(11025, 8, 1, true, false);
    private static final Mixer.Info MIXER_INFO = new Mixer.Info("Stand-in tone", "zalsalor stubs", "A tone with pauses", "1.0") { };
    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER_INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(MIXER_INFO)) {
            throw new IllegalArgumentException("Not this provider's mixer: " + info);
        }
        return new ToneMixer();
    }

    /** Sample at frame n, by the setting. */
    static byte sample(long n, double frequency, int amplitude, int toneFrames, int pauseFrames) {
        long k = n % (toneFrames + pauseFrames) - pauseFrames;
        return k < 0 ? 0 : (byte) Math.round(amplitude * StrictMath.sin(2 * Math.PI * frequency * k / FORMAT.getSampleRate()));
    }

    private static class ToneMixer implements Mixer {
        public Mixer.Info getMixerInfo() { return MIXER_INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] { LINE_INFO }; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        /**
         * This gives no lines even while a ToneLine got from this mixer is open, whereas a
         * JavaSound mixer lists the target lines that are open on it.
         */
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Opening and closing do nothing here and isOpen is always true, unlike a JavaSound mixer,
         * which reports false until it is opened and again after close.
         */
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped, so no OPEN or CLOSE event ever reaches them, unlike with
         * JavaSound mixers, which send these events.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Not supported: " + info);
            }
            return new ToneLine();
        }
    }

    /** The capture line: frames appear as real time passes after start(); reads take them in order. */
    private static class ToneLine implements TargetDataLine {
        private final double frequency;
        private final int amplitude;
        private final int toneFrames;
        private final int pauseFrames;
        private int bufferSize = (int) FORMAT.getSampleRate();
        private boolean open;
        private long startNanos = -1;
        private long framesRead;

        ToneLine() {
            String[] values = System.getProperty(SETTING, "440,100,1000,1500").split(",");
            frequency = Double.parseDouble(values[0].trim());
            amplitude = Integer.parseInt(values[1].trim());
            toneFrames = (int) (FORMAT.getSampleRate() * Integer.parseInt(values[2].trim()) / 1000);
            pauseFrames = (int) (FORMAT.getSampleRate() * Integer.parseInt(values[3].trim()) / 1000);
        }

        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!format.matches(FORMAT)) {
                throw new IllegalArgumentException("Unsupported format: " + format);
            }
            this.bufferSize = bufferSize;
            open = true;
        }

        public void open(AudioFormat format) throws LineUnavailableException { open(format, bufferSize); }
        public void open() throws LineUnavailableException { open(FORMAT, bufferSize); }
        public synchronized void close() { stop(); open = false; }
        public synchronized boolean isOpen() { return open; }
        public synchronized void start() { if (open && startNanos < 0) startNanos = System.nanoTime() - framesRead * 1_000_000_000L / (long) FORMAT.getSampleRate(); }
        public synchronized void stop() { startNanos = -1; }
        public synchronized boolean isRunning() { return startNanos >= 0; }
        public boolean isActive() { return isRunning(); }
        public void drain() { }
        public synchronized void flush() { framesRead += available(); }
        public AudioFormat getFormat() { return FORMAT; }
        public synchronized int getBufferSize() { return bufferSize; }
        public synchronized int getFramePosition() { return (int) framesRead; }
        public synchronized long getLongFramePosition() { return framesRead; }
        public synchronized long getMicrosecondPosition() { return framesRead * 1_000_000L / (long) FORMAT.getSampleRate(); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return LINE_INFO; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * The line also drops its listeners: open, close, start and stop send no LineEvent here,
         * unlike JavaSound lines, which send them.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }

        /** Frames captured and not yet read; a full buffer drops its oldest frames, as a real line does. */
        public synchronized int available() {
            if (startNanos < 0) {
                return 0;
            }
            long produced = (System.nanoTime() - startNanos) * (long) FORMAT.getSampleRate() / 1_000_000_000L;
            framesRead = Math.max(framesRead, produced - bufferSize);
            return (int) (produced - framesRead);
        }

        /** Waits, while the line runs, until len bytes have been captured, and reads them. */
        public int read(byte[] b, int off, int len) {
            try {
                while (available() < len && isRunning()) {
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                int count = Math.min(len, available());
                for (int i = 0; i < count; i++) {
                    b[off + i] = sample(framesRead + i, frequency, amplitude, toneFrames, pauseFrames);
                }
                framesRead += count;
                return count;
            }
        }
    }
}
