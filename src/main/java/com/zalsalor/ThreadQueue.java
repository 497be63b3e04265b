package com.zalsalor;

import java.util.LinkedList;

/**
 * A thread that works through the items queued to it. Enqueueing blocks while the queue holds
 * maxQueueSizeBeforeEnqueueBlocks items.
 */
public abstract class ThreadQueue<T> extends ThreadRunner {
    private final LinkedList<T> queue = new LinkedList<T>();
    private final int maxQueueSizeBeforeEnqueueBlocks;

    public ThreadQueue(int priority, boolean rerunOnException, int maxQueueSizeBeforeEnqueueBlocks) {
        super(priority, rerunOnException);
        this.maxQueueSizeBeforeEnqueueBlocks = maxQueueSizeBeforeEnqueueBlocks;
    }

    public void enqueueItem(T item) {
        synchronized (syncLock) {
            while (queue.size() >= maxQueueSizeBeforeEnqueueBlocks && shouldBeRunning()) {
                Extensions.waitQuietly(syncLock);
            }
            queue.add(item);
            syncLock.notifyAll();
        }
    }

    /**
     * Waits until the absolute time waitUntilTickCount in milliseconds (Long.MAX_VALUE: no
     * deadline) for an item, and returns null if none came or the thread is stopping.
     */
    protected T tryDequeueItem(Long waitUntilTickCount) {
        synchronized (syncLock) {
            while (queue.isEmpty() && !isStopping()) {
                long waitMilliseconds = waitUntilTickCount - System.currentTimeMillis();
                if (waitMilliseconds <= 0) {
                    break;
                }
                Extensions.waitQuietly(syncLock, waitUntilTickCount == Long.MAX_VALUE ? 0 : waitMilliseconds);
            }
            return tryDequeueItem();
        }
    }

    protected T tryDequeueItem() {
        synchronized (syncLock) {
            T item = queue.poll();
            if (item != null) {
                syncLock.notifyAll();
            }
            return item;
        }
    }
}
