package com.zalsalor;

/**
 * The client's sound format: Constants.AudioSampleRate frames a second, Constants.AudioChannels
 * channels of Constants.AudioBytesPerSample bytes.
 */
public class SoundFormat {
    public int getSampleRate() {
        return Constants.AudioSampleRate;
    }

    public int getChannels() {
        return Constants.AudioChannels;
    }

    public int getBitsPerSample() {
        return Constants.AudioBitsPerSample;
    }

    public int getBytesPerSample() {
        return Constants.AudioBytesPerSample;
    }

    public int getBytesPerFrame() {
        return getChannels() * getBytesPerSample();
    }

    /** Whole frames only: 35 ms are 385 bytes. */
    public int getNumBytesForMilliseconds(int milliseconds) {
        return (int) ((long) getSampleRate() * milliseconds / Constants.MillisecondsPerSecond) * getBytesPerFrame();
    }

    public int getNumFrames(int byteCount) {
        return byteCount / getBytesPerFrame();
    }
}
