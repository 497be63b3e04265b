package com.zalsalor;

import java.io.IOException;

/**
 * Reads from or writes into one buffer at a time; when the buffer is used up, the listener is
 * asked to cycle it (to take the written buffer and set a new one, or to set the next buffer to
 * read).
 */
public abstract class BufferStream {
    /**
     * How long read waits for a next buffer to be set before it gives up.
     */
    private static final long BufferWaitMilliseconds = 10000;

    public interface Listener {
        void needsBufferCycled(BufferStream stream);
    }

    private final Listener listener;
    private ByteArraySegment buffer;
    private int position;

    protected BufferStream(Listener listener) {
        this.listener = listener;
    }

    public int read(byte[] buffer, int offset, int count) throws IOException {
        int copyCount = Math.min(count, cycleUntilAvailable());
        System.arraycopy(this.buffer.array, this.buffer.offset + position, buffer, offset, copyCount);
        position += copyCount;
        return copyCount;
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        while (count > 0) {
            int copyCount = Math.min(count, cycleUntilAvailable());
            if (copyCount == 0) {
                throw new IOException("No buffer to write to.");
            }
            System.arraycopy(buffer, offset, this.buffer.array, this.buffer.offset + position, copyCount);
            position += copyCount;
            offset += copyCount;
            count -= copyCount;
        }
    }

    /**
     * Sets the buffer to read from or to write into, from its start.
     */
    public void setBuffer(ByteArraySegment buffer) {
        this.buffer = buffer;
        position = 0;
    }

    public ByteArraySegment getBuffer() {
        return buffer;
    }

    /**
     * The count of bytes read from or written into the current buffer.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Returns the bytes left in the buffer, asking the listener for a new one while none are left,
     * for at most BufferWaitMilliseconds (a buffer to read may still be on its way); 0 if none came.
     */
    private int cycleUntilAvailable() {
        long deadline = System.currentTimeMillis() + BufferWaitMilliseconds;
        while (buffer == null || position == buffer.count) {
            listener.needsBufferCycled(this);
            if (buffer != null && position < buffer.count) {
                break;
            }
            if (System.currentTimeMillis() > deadline) {
                return 0;
            }
            Extensions.sleepQuietly(1);
        }
        return buffer.count - position;
    }
}
