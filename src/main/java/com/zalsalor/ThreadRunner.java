package com.zalsalor;

import java.io.Closeable;

public abstract class ThreadRunner implements Closeable {
    private Thread thread;
    private int priority;
    private boolean rerunOnException;
    private volatile Status status;
    protected Object syncLock;
    private ThreadRunner.Listener listener;

    /**
     * Status moves Stopped, Starting, Running, Stopping, Stopped. Changes are made under syncLock
     * and followed by notifyAll.
     */
    private static enum Status {
        Stopped, Starting, Running, Stopping;
    }

    public ThreadRunner(int priority, boolean rerunOnException) {
        this.priority = priority;
        this.rerunOnException = rerunOnException;
        this.syncLock = new Object();
        this.status = ThreadRunner.Status.Stopped;
    }

    public void close() {
        this.ensureRunState(false, true);
    }

    public void ensureRunState(boolean runState, boolean waitForCompletion) {
        synchronized (this.syncLock) {
            boolean triedToStart = false;
            // The loop ends when the target state is reached. It also ends in a transitional state
            // when not waiting, or when a started thread has already gone back to Stopped, so a
            // thread that ends at once is not restarted.
            while ((!runState || this.status != ThreadRunner.Status.Running) && (runState || this.status != ThreadRunner.Status.Stopped) && (!runState || this.status != ThreadRunner.Status.Starting || waitForCompletion) && (runState || this.status != ThreadRunner.Status.Stopping || waitForCompletion) && (!runState || this.status != ThreadRunner.Status.Stopped || !triedToStart)) {
                if (runState && this.status == ThreadRunner.Status.Stopped) {
                    final Runnable target = new Runnable() {
                        public void run() {
                            ThreadRunner.this.runThread();
                        }
                    };
                    triedToStart = true;
                    this.status = ThreadRunner.Status.Starting;
                    this.thread = Extensions.createThread(target, this.getClass().getSimpleName(), this.priority);
                    this.thread.start();
                    this.syncLock.notifyAll();
                    continue;
                }

                // Stopping only sets the status; run must poll isStopping and return. Waiting here
                // from the runner thread itself never ends, because only that thread sets Stopped.
                if (!runState && this.status == ThreadRunner.Status.Running) {
                    this.status = ThreadRunner.Status.Stopping;
                    this.syncLock.notifyAll();
                    if (waitForCompletion) {
                        continue;
                    }
                    break;
                }

                // Wakes on each status change made by the runner thread.
                Extensions.waitQuietly(this.syncLock);
            }
        }

    }

    public void setListener(ThreadRunner.Listener listener) {
        this.listener = listener;
    }

    private void runThread() {
        // The listener is told of the start while the status is still Starting.
        this.onStarted();
        this.setStatusInLock(ThreadRunner.Status.Running);

        // run is repeated only when it threw and rerunOnException is set. A normal return always
        // ends the thread.
        while (true) {
            boolean wasUnexpected = false;

            boolean shouldRetry;
            try {
                this.run();
                shouldRetry = false;
            } catch (Throwable ex) {
                Constants.ExceptionTraceSource.traceException(ex);
                shouldRetry = this.rerunOnException;
            }

            if (!shouldRetry) {
                synchronized (this.syncLock) {
                    // A return while still Running means no stop was requested. The status still
                    // passes through Stopping so waiters see the usual order.
                    wasUnexpected = this.status == ThreadRunner.Status.Running;
                }

                if (wasUnexpected) {
                    this.setStatusInLock(ThreadRunner.Status.Stopping);
                }

                this.setStatusInLock(ThreadRunner.Status.Stopped);
                this.onStopped(wasUnexpected);
                return;
            }
        }
    }

    private void setStatusInLock(ThreadRunner.Status status) {
        synchronized (this.syncLock) {
            this.status = status;
            this.syncLock.notifyAll();
        }
    }

    protected void onStarted() {
        if (this.listener != null) {
            this.listener.threadStarted();
        }

    }

    protected void onStopped(boolean isUnexpected) {
        if (this.listener != null) {
            this.listener.threadStopped(isUnexpected);
        }

    }

    public boolean isStopping() {
        return this.status == ThreadRunner.Status.Stopping;
    }

    public boolean isRunning() {
        return this.status == ThreadRunner.Status.Running;
    }

    public boolean shouldBeRunning() {
        return this.status == ThreadRunner.Status.Running || this.status == ThreadRunner.Status.Starting;
    }

    protected void signal() {
        synchronized (this.syncLock) {
            this.syncLock.notifyAll();
        }
    }

    protected void signalStopping() {
        this.setStatusInLock(ThreadRunner.Status.Stopping);
    }

    /**
     * Returns early on any notifyAll of syncLock, including signal() and every status change.
     */
    protected void waitUnlessSignaled(long duration) {
        synchronized (this.syncLock) {
            Extensions.waitQuietly(this.syncLock, duration);
        }
    }

    protected void waitUnlessStopping(long duration) {
        this.waitUnlessStopping(System.currentTimeMillis(), duration);
    }

    protected void waitUnlessStopping(long startTickCount, long duration) {
        if (!this.isStopping()) {
            // This is the time left of the window. With a start of 1000, a duration of 500 and a
            // current time of 1300, it waits 200, and at 1600 it does not wait. The min keeps a
            // clock that went backwards from lengthening the wait.
            duration = Math.min(duration - (System.currentTimeMillis() - startTickCount), duration);
            if (duration > 0L) {
                this.waitUnlessSignaled(duration);
            }
        }

    }

    protected abstract void run() throws Throwable;

    public interface Listener {
        void threadStarted();

        void threadStopped(boolean wasUnexpected);
    }
}
