package com.zalsalor;

public class SoundFormat {
    public int getBitsPerSample() {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public int getBytesPerSample() {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public int getBytesPerFrame() {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public int getNumBytesForMilliseconds(int milliseconds) {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public int getNumFrames(int byteCount) {
        throw new UnsupportedOperationException("comes with issue 5");
    }
}
