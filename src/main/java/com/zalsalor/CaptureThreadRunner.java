/*
 * Captures in a loop of streams. Each pass takes a new stream id, sends the factory's message for
 * that id through the listener, and then calls the subclass's run with a supplier. That supplier
 * turns false once the runner is stopping or a restart is requested. restartCaptureStreams sets
 * the flag and signals, so the subclass returns and the loop opens the next stream.
 */
package com.zalsalor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A capture thread that sends its output as numbered capture streams. Each stream opens with the
 * boundary message that the factory makes for its id; restartCaptureStreams ends the current
 * stream and starts a new one.
 */
public abstract class CaptureThreadRunner extends ThreadRunner implements Services.CaptureStreamProducer {
    /**
     * Static, so ids rise across every runner in the process; the first id handed out is 1.
     */
    private static final AtomicInteger lastStreamID = new AtomicInteger();

    private final Services.MessagePreparerListener messagePreparerListener;
    private final Delegates.Function<Integer, ?> streamInfoMessageFactory;
    /**
     * Volatile because the capture thread reads it while other threads may set it through
     * restartCaptureStreams.
     */
    private volatile boolean restartRequested;

    public CaptureThreadRunner(int priority, boolean rerunOnException, Services.MessagePreparerListener messagePreparerListener, Delegates.Function<Integer, ?> streamInfoMessageFactory) {
        super(priority, rerunOnException);
        this.messagePreparerListener = messagePreparerListener;
        this.streamInfoMessageFactory = streamInfoMessageFactory;
    }

    public void restartCaptureStreams() {
        restartRequested = true;
        signal();
    }

    @Override
    protected void run() throws Throwable {
        final Delegates.Supplier<Boolean> shouldKeepCapturingSupplier = new Delegates.Supplier<Boolean>() {
            public Boolean get() {
                return !isStopping() && !restartRequested;
            }
        };
        while (!isStopping()) {
            // Cleared before the new stream starts, so a request made during the old stream does
            // not end the new one at once; a request made after this line still does.
            restartRequested = false;
            int streamID = lastStreamID.incrementAndGet();
            messageReady(streamInfoMessageFactory.apply(streamID));
            // When this returns, the loop ends if the runner is stopping and otherwise starts a
            // stream with the next id.
            run(streamID, shouldKeepCapturingSupplier);
        }
    }

    protected abstract void run(int streamID, Delegates.Supplier<Boolean> shouldKeepCapturingSupplier) throws Throwable;

    protected void messageReady(Object message) {
        messagePreparerListener.messageReady(message);
    }
}
