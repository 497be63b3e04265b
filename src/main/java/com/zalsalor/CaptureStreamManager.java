package com.zalsalor;

/**
 * Keeps a state per capture stream. A message whose class carries CaptureStreamBoundaryMessage
 * opens a new stream; the states of streams that end are closed.
 */
public interface CaptureStreamManager<T> {
    /**
     * Returns the state of the item's stream, or null when the item belongs to no open stream and
     * is to be skipped.
     */
    T getStreamState(Messages.CaptureStreamMessage item);

    void close();

    interface StreamStateLifeCycleManager<T> {
        T create();

        void close(T state);
    }

    /**
     * Holds only the latest stream: a boundary closes the previous state, and items of any other
     * stream are skipped.
     */
    class SingleCaptureStreamManager<T> implements CaptureStreamManager<T> {
        private final StreamStateLifeCycleManager<T> lifeCycleManager;
        private Integer streamID;
        private T state;

        public SingleCaptureStreamManager(StreamStateLifeCycleManager<T> lifeCycleManager) {
            this.lifeCycleManager = lifeCycleManager;
        }

        public T getStreamState(Messages.CaptureStreamMessage item) {
            if (item.getClass().isAnnotationPresent(CaptureStreamBoundaryMessage.class)) {
                close();
                streamID = item.streamID;
                state = lifeCycleManager.create();
            }
            return state != null && Extensions.equals(streamID, item.streamID) ? state : null;
        }

        public void close() {
            if (state != null) {
                lifeCycleManager.close(state);
                state = null;
            }
        }
    }
}
