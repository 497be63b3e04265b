/*
 * Allocates four zero-filled buffers sized at construction and exposes them as public fields.
 */
package com.zalsalor;

/**
 * The keys and initialization vectors of both directions of a secure channel.
 */
public class KeySet {
    public byte[] clientWriteKey;
    public byte[] serverWriteKey;
    public byte[] clientWriteInitializationVector;
    public byte[] serverWriteInitializationVector;

    public KeySet(int keyByteLength, int ivByteLength) {
        clientWriteKey = new byte[keyByteLength];
        serverWriteKey = new byte[keyByteLength];
        clientWriteInitializationVector = new byte[ivByteLength];
        serverWriteInitializationVector = new byte[ivByteLength];
    }

    public int getTotalByteLength() {
        // Both keys and both IVs share sizes, so 16-byte keys and 12-byte IVs give 2*16 + 2*12 =
        // 56.
        return 2 * clientWriteKey.length + 2 * clientWriteInitializationVector.length;
    }
}
