package com.zalsalor;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class NetworkConnection implements Closeable {
    public Socket socket;
    public ReadStream readStream;
    public WriteStream writeStream;
    public DataInputStream reader;
    public DataOutputStream writer;
    public boolean isDisposed;
    public WriteOperationStatistics writeOperationStatistics;

    public NetworkConnection(Socket socket) {
        this.socket = socket;
    }

    public void initialize() throws IOException {
        throw new UnsupportedOperationException("comes with issue 3");
    }

    public void close() {
        isDisposed = true;
    }

    public static class ReadStream {
        public void skipAvailableUntilNonZero() throws IOException {
            throw new UnsupportedOperationException("comes with issue 3");
        }

        public void startSecureChannel(byte[] key, byte[] iv) {
            throw new UnsupportedOperationException("comes with issue 3");
        }
    }

    public static class WriteStream {
        public int getUnflushedByteCount() {
            throw new UnsupportedOperationException("comes with issue 3");
        }

        public void flush() throws IOException {
            throw new UnsupportedOperationException("comes with issue 3");
        }

        public void startSecureChannel(byte[] key, byte[] iv) {
            throw new UnsupportedOperationException("comes with issue 3");
        }
    }

    public static class WriteOperationStatistics {
        public long getLastSuccessfulWriteMillisecondCount() {
            throw new UnsupportedOperationException("comes with issue 3");
        }
    }
}
