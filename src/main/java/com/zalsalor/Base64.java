/*
 * Wraps the JDK's standard Base64 encoder and decoder; decode throws IllegalArgumentException on
 * text that is not valid Base64.
 */
package com.zalsalor;

/**
 * Standard Base64 with padding.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
