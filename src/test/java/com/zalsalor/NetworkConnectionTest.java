package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/**
 * The secure channel of NetworkConnection's streams: zero padding to whole blocks, chunks of at
 * most StreamBufferSize, and the switch from plain bytes.
 */
class NetworkConnectionTest {
    private final KeySet keys = Extensions.deriveKeys(new byte[16], new byte[32], new byte[32]);

    @Test
    void flushPadsWithZeroBytesToWholeBlocks() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        NetworkConnection.WriteStream writeStream = new NetworkConnection.WriteStream(sent, new NetworkConnection.WriteOperationStatistics());
        writeStream.startSecureChannel(keys.clientWriteKey, keys.clientWriteInitializationVector);
        writeStream.write(new byte[] { 1, 2, 3, 4, 5 });
        assertEquals(5, writeStream.getUnflushedByteCount());
        assertEquals(0, sent.size());
        writeStream.flush();
        assertEquals(0, writeStream.getUnflushedByteCount());
        byte[] plain = Extensions.createCipher(keys.clientWriteKey, keys.clientWriteInitializationVector, Cipher.DECRYPT_MODE).doFinal(sent.toByteArray());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, plain);

        NetworkConnection.ReadStream readStream = new NetworkConnection.ReadStream(new ByteArrayInputStream(sent.toByteArray()));
        readStream.startSecureChannel(keys.clientWriteKey, keys.clientWriteInitializationVector);
        assertEquals(1, readStream.read());
        readStream.skipAvailableUntilNonZero();
        assertEquals(2, readStream.read());
        byte[] rest = new byte[3];
        assertEquals(3, readStream.read(rest, 0, 3));
        assertArrayEquals(new byte[] { 3, 4, 5 }, rest);
        readStream.skipAvailableUntilNonZero();
        assertEquals(-1, readStream.read());
    }

    @Test
    void writesFullChunksAndReadsAcrossThePlainToSecureSwitch() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        NetworkConnection.WriteStream writeStream = new NetworkConnection.WriteStream(sent, new NetworkConnection.WriteOperationStatistics());
        writeStream.write(new byte[] { 7, 8, 9 });
        writeStream.startSecureChannel(keys.serverWriteKey, keys.serverWriteInitializationVector);
        assertArrayEquals(new byte[] { 7, 8, 9 }, sent.toByteArray()); // what came before goes out plain
        byte[] data = new byte[2 * Constants.StreamBufferSize + 100];
        new Random(1).nextBytes(data);
        writeStream.write(data);
        assertEquals(3 + 2 * Constants.StreamBufferSize, sent.size());
        assertEquals(100, writeStream.getUnflushedByteCount());
        writeStream.flush();
        assertEquals(3 + 2 * Constants.StreamBufferSize + 112, sent.size());

        // a read that times out once in the middle of a block loses nothing
        final byte[] bytes = sent.toByteArray();
        InputStream input = new InputStream() {
            int position;
            boolean timedOut;

            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] buffer, int offset, int count) throws SocketTimeoutException {
                if (position == bytes.length)
                    return -1;
                if (position == 3 + 2 * Constants.StreamBufferSize + 7 && !timedOut) {
                    timedOut = true;
                    throw new SocketTimeoutException();
                }
                count = Math.min(count, (position < 3 + 2 * Constants.StreamBufferSize + 7 ? 3 + 2 * Constants.StreamBufferSize + 7 : bytes.length) - position);
                System.arraycopy(bytes, position, buffer, offset, count);
                position += count;
                return count;
            }
        };
        NetworkConnection.ReadStream readStream = new NetworkConnection.ReadStream(input);
        DataInputStream reader = new DataInputStream(readStream);
        byte[] plain = new byte[3];
        reader.readFully(plain);
        assertArrayEquals(new byte[] { 7, 8, 9 }, plain);
        readStream.startSecureChannel(keys.serverWriteKey, keys.serverWriteInitializationVector);
        byte[] received = new byte[data.length];
        int count = 0, timeoutCount = 0;
        while (count < received.length) {
            try {
                count += readStream.read(received, count, received.length - count);
            } catch (SocketTimeoutException e) {
                timeoutCount++;
            }
        }
        assertEquals(1, timeoutCount);
        assertArrayEquals(data, received);
    }
}
