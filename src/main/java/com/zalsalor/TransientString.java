package com.zalsalor;

/**
 * A secret string, such as a password, that toString does not reveal.
 */
public class TransientString {
    @Order(0)
    public String value;

    public TransientString() {
    }

    public TransientString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "***";
    }
}
