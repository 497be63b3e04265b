package com.zalsalor;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;

/**
 * A socket with its read and write streams. Bytes pass as they are until startSecureChannel; after
 * it, each direction is AES/CBC/NoPadding, written in whole 16-byte blocks padded with zero bytes.
 */
public class NetworkConnection implements Closeable {
    public Socket socket;
    public ReadStream readStream;
    public WriteStream writeStream;
    public DataInputStream reader;
    public DataOutputStream writer;
    public boolean isDisposed;
    public WriteOperationStatistics writeOperationStatistics = new WriteOperationStatistics();

    public NetworkConnection(Socket socket) {
        this.socket = socket;
    }

    /**
     * Opens the streams of the connected socket.
     */
    public void initialize() throws IOException {
        readStream = new ReadStream(socket.getInputStream());
        writeStream = new WriteStream(socket.getOutputStream(), writeOperationStatistics);
        reader = new DataInputStream(readStream);
        writer = new DataOutputStream(writeStream);
    }

    public void close() {
        isDisposed = true;
        Extensions.closeQuietly(socket);
    }

    public static class ReadStream extends InputStream {
        private final InputStream inputStream;
        private final byte[] buffer = new byte[Constants.StreamBufferSize];
        private int position, limit; // the readable bytes, plain or decrypted
        private final byte[] pending = new byte[Constants.StreamBufferSize];
        private int pendingCount; // received bytes not yet decrypted
        private Cipher cipher;

        public ReadStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public int read() throws IOException {
            byte[] bytes = new byte[1];
            return read(bytes, 0, 1) < 0 ? -1 : bytes[0] & 0xFF;
        }

        @Override
        public int read(byte[] bytes, int offset, int count) throws IOException {
            if (count == 0)
                return 0;
            while (position == limit) {
                if (!fill())
                    return -1;
            }
            count = Math.min(count, limit - position);
            System.arraycopy(buffer, position, bytes, offset, count);
            position += count;
            return count;
        }

        /**
         * Called only when no readable byte is left. A read timeout leaves the state as it was.
         */
        private boolean fill() throws IOException {
            position = limit = 0;
            if (cipher == null) {
                int count = inputStream.read(buffer, 0, buffer.length);
                limit = Math.max(count, 0);
                return count >= 0;
            }
            System.arraycopy(pending, 0, buffer, 0, pendingCount);
            int total = pendingCount;
            if (total < 16) {
                int count = inputStream.read(buffer, total, buffer.length - total);
                if (count < 0)
                    return false;
                total += count;
            }
            int blockByteCount = total - total % 16;
            pendingCount = total - blockByteCount;
            System.arraycopy(buffer, blockByteCount, pending, 0, pendingCount);
            Extensions.transformBlock(cipher, buffer, 0, blockByteCount, buffer, 0);
            limit = blockByteCount;
            return true;
        }

        /**
         * Skips the zero bytes (padding) that can be read without waiting.
         */
        public void skipAvailableUntilNonZero() throws IOException {
            do {
                while (position < limit && buffer[position] == 0)
                    position++;
            } while (position == limit && inputStream.available() > 0 && fill());
        }

        /**
         * Bytes received but not read yet are the first cipher text.
         */
        public void startSecureChannel(byte[] key, byte[] iv) throws GeneralSecurityException {
            cipher = Extensions.createCipher(key, iv, Cipher.DECRYPT_MODE);
            pendingCount = limit - position;
            System.arraycopy(buffer, position, pending, 0, pendingCount);
            position = limit = 0;
        }
    }

    public static class WriteStream extends OutputStream {
        private final OutputStream outputStream;
        private final WriteOperationStatistics writeOperationStatistics;
        private final byte[] buffer = new byte[Constants.StreamBufferSize]; // a whole number of blocks
        private int count;
        private Cipher cipher;

        public WriteStream(OutputStream outputStream, WriteOperationStatistics writeOperationStatistics) {
            this.outputStream = outputStream;
            this.writeOperationStatistics = writeOperationStatistics;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
            while (length > 0) {
                if (count == buffer.length)
                    writeBuffer();
                int copyCount = Math.min(length, buffer.length - count);
                System.arraycopy(bytes, offset, buffer, count, copyCount);
                count += copyCount;
                offset += copyCount;
                length -= copyCount;
            }
        }

        public synchronized int getUnflushedByteCount() {
            return count;
        }

        @Override
        public synchronized void flush() throws IOException {
            writeBuffer();
            outputStream.flush();
        }

        private void writeBuffer() throws IOException {
            if (count == 0)
                return;
            if (cipher != null) {
                int paddedCount = Extensions.divUp(count, 16) * 16;
                Arrays.fill(buffer, count, paddedCount, (byte) 0);
                Extensions.transformBlock(cipher, buffer, 0, paddedCount, buffer, 0);
                count = paddedCount;
            }
            outputStream.write(buffer, 0, count);
            count = 0;
            writeOperationStatistics.lastSuccessfulWriteMillisecondCount = System.currentTimeMillis();
        }

        /**
         * What is written before this goes out plain.
         */
        public synchronized void startSecureChannel(byte[] key, byte[] iv) throws IOException, GeneralSecurityException {
            flush();
            cipher = Extensions.createCipher(key, iv, Cipher.ENCRYPT_MODE);
        }
    }

    public static class WriteOperationStatistics {
        private volatile long lastSuccessfulWriteMillisecondCount;

        /**
         * 0 until a write has succeeded.
         */
        public long getLastSuccessfulWriteMillisecondCount() {
            return lastSuccessfulWriteMillisecondCount;
        }
    }
}
