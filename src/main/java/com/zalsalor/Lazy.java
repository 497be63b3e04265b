package com.zalsalor;

/**
 * A value made by its supplier on the first get, and kept.
 */
public class Lazy<T> {
    private Delegates.Supplier<T> supplier;
    private T value;

    private Lazy(Delegates.Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Lazy<T> create(Delegates.Supplier<T> supplier) {
        return new Lazy<T>(supplier);
    }

    public synchronized T get() {
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
