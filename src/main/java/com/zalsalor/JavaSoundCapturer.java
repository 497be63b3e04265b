/*
 * Lists and opens audio capture lines for the SoundCapturer base. getDevices and openStream filter
 * mixers with the same DataLine.Info built from the current SoundFormat, so a listed ID is one
 * openStream can match by name. The returned stream reads without blocking, in whole frames, and
 * its close stops and closes the line.
 */
package com.zalsalor;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * The guest's sound capturer on javax.sound.sampled: its devices are the mixers that give a
 * TargetDataLine in the capturer's format, named by their mixer names.
 */
public class JavaSoundCapturer extends SoundCapturer {
    public JavaSoundCapturer(SoundFormat soundFormat, boolean useDynamicNoiseThresholding, Services.MessagePreparerListener messagePreparerListener, Listener listener) {
        super(soundFormat, useDynamicNoiseThresholding, messagePreparerListener, listener);
    }

    public List<Services.SoundDeviceInfo> getDevices() {
        List<Services.SoundDeviceInfo> devices = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // Only mixers able to supply a capture line in exactly this format count; the ID is
            // the bare name, the label adds the description.
            if (AudioSystem.getMixer(info).isLineSupported(getLineInfo())) {
                devices.add(new Services.SoundDeviceInfo(info.getName(), info.getName() + " (" + info.getDescription() + ")"));
            }
        }
        return devices;
    }

    /** The first capture device, or null if there is none. */
    public String tryGetDefaultDeviceID() {
        List<Services.SoundDeviceInfo> devices = getDevices();
        return devices.isEmpty() ? null : devices.get(0).getID();
    }

    @Override
    protected SoundStream openStream(String deviceID, boolean attemptRenderEchoCancellation) throws Exception {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // The first mixer with a matching name is used, in getMixerInfo order.
            if (info.getName().equals(deviceID)) {
                final TargetDataLine line = (TargetDataLine) AudioSystem.getMixer(info).getLine(getLineInfo());
                // The line's buffer size is in bytes, converted from a fixed duration in this
                // format.
                line.open(getAudioFormat(), getSoundFormat().getNumBytesForMilliseconds(Constants.AudioLineBufferLengthMilliseconds));
                line.start();
                return new SoundStream() {
                    /** Reads what the line has, without waiting. */
                    public int read(ByteArraySegment buffer) {
                        int count = Math.min(line.available(), buffer.count);
                        // TargetDataLine.read needs a whole number of frames, so the count is
                        // trimmed: with 4-byte frames, 10 available bytes become 8.
                        count -= count % getSoundFormat().getBytesPerFrame();
                        // Since count never exceeds what is available, read returns at once; a
                        // zero count skips the call.
                        return count == 0 ? 0 : line.read(buffer.array, buffer.offset, count);
                    }

                    public void close() {
                        line.stop();
                        line.close();
                    }
                };
            }
        }
        throw new IllegalArgumentException("No sound device " + deviceID);
    }

    private AudioFormat getAudioFormat() {
        SoundFormat format = getSoundFormat();
        return new AudioFormat(format.getSampleRate(), format.getBitsPerSample(), format.getChannels(), Constants.AudioCapturerSigned, Constants.AudioIsBigEndian);
    }

    private DataLine.Info getLineInfo() {
        return new DataLine.Info(TargetDataLine.class, getAudioFormat());
    }
}
