/*
 * Checks ThreadRunner through an anonymous subclass whose run() counts its calls and a Recorder
 * listener that releases latches when the thread starts and stops. The first test expects a run
 * that waits until stopping to start once, even when ensureRunState is called twice, and to be
 * reported as an expected stop after close(). The second expects a run that throws on its first
 * call to be called again, and a run that then returns by itself to be reported as unexpected.
 */
package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadRunnerTest {
    private static class Recorder implements ThreadRunner.Listener {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        volatile Boolean wasUnexpected;

        public void threadStarted() {
            started.countDown();
        }

        public void threadStopped(boolean wasUnexpected) {
            this.wasUnexpected = wasUnexpected;
            stopped.countDown();
        }
    }

    @Test
    void startsRunsUntilStoppedAndTellsTheListener() throws InterruptedException {
        Recorder recorder = new Recorder();
        AtomicInteger runs = new AtomicInteger();
        ThreadRunner runner = new ThreadRunner(Thread.NORM_PRIORITY, false) {
            protected void run() {
                runs.incrementAndGet();
                // The loop checks isStopping again after each wait, so this run ends only once the
                // runner is stopping and never on a wait's timeout alone.
                while (!isStopping())
                    waitUnlessStopping(10_000);
            }
        };
        runner.setListener(recorder);

        runner.ensureRunState(true, true);
        assertTrue(runner.isRunning());
        // A zero count means threadStarted had already been called by the time ensureRunState
        // returned.
        assertEquals(0, recorder.started.getCount());
        runner.ensureRunState(true, true); // already running: no second thread

        runner.close();
        assertFalse(runner.shouldBeRunning());
        assertTrue(recorder.stopped.await(10, TimeUnit.SECONDS));
        assertFalse(recorder.wasUnexpected);
        assertEquals(1, runs.get());
    }

    @Test
    void runThatEndsByItselfIsUnexpectedAndRerunsOnlyAfterThrowing() throws InterruptedException {
        Recorder recorder = new Recorder();
        AtomicInteger runs = new AtomicInteger();
        ThreadRunner runner = new ThreadRunner(Thread.NORM_PRIORITY, true) {
            protected void run() {
                if (runs.incrementAndGet() == 1)
                    throw new IllegalStateException("first run fails");
            }
        };
        runner.setListener(recorder);

        runner.ensureRunState(true, true);
        assertTrue(recorder.stopped.await(10, TimeUnit.SECONDS));
        assertTrue(recorder.wasUnexpected);
        // The test expects two calls: the throw in call 1 leads to call 2, and call 2 returning by
        // itself ends the thread.
        assertEquals(2, runs.get());
        assertFalse(runner.isRunning());
    }
}
