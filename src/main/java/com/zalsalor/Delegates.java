/*
 * Generic callback interfaces for a consumer, supplier, function and predicate, plus two variants
 * whose thrown exception type is a parameter.
 */
package com.zalsalor;

/**
 * The single-method types that the code passes around as callbacks.
 */
public final class Delegates {
    /**
     * The private constructor means the class is never instantiated.
     */
    private Delegates() {
    }

    public interface Consumer<T> {
        void accept(T value);
    }

    public interface Supplier<T> {
        T get();
    }

    public interface Function<T, R> {
        R apply(T value);
    }

    public interface Predicate<T> {
        boolean test(T value);
    }

    public interface ThrowingRunnable<E extends Throwable> {
        void run() throws E;
    }

    public interface ThrowableBiFunction<T, U, R, E extends Throwable> {
        R apply(T first, U second) throws E;
    }
}
