/*
 * Creates two FIFOs with mkfifo in a temporary directory, points the ClientServicePipeBasePath
 * system property at them and then starts the manager. A message written into the in pipe must
 * reach the attached router, a message the manager enqueues must come out of the out pipe, and
 * closing the service's writer must produce a Stopped status and end the run. Opening a FIFO
 * blocks until its other end opens, so the service's opens run asynchronously.
 */
package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * ServiceBasedClientStreamEndPointManager over the named pipes of OSToolkit.connectToClientService,
 * with the test as the service's end.
 */
class ClientServiceLinkTest {
    @TempDir
    Path directory;

    @AfterEach
    void clearSetting() {
        // The property is global to the JVM, so it is cleared after each test to keep it from
        // affecting other tests.
        System.clearProperty("ClientServicePipeBasePath");
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a wrong pipe order would block the opens for ever
    void carriesMessagesBothWaysAndStopsAtTheEndOfTheStream() throws Exception {
        final String basePath = directory.resolve("service").toString();
        // mkfifo must exit with 0 for each pipe, so the test needs a system that provides that
        // command.
        for (String suffix : new String[] { Constants.ClientInPipeSuffix, Constants.ClientOutPipeSuffix })
            assertEquals(0, new ProcessBuilder("mkfifo", basePath + suffix).start().waitFor());
        System.setProperty("ClientServicePipeBasePath", basePath);
        // the service's ends, opened in the order the client opens its own
        CompletableFuture<DataOutputStream> serviceWriter = CompletableFuture.supplyAsync(() -> {
            try {
                return new DataOutputStream(new FileOutputStream(basePath + Constants.ClientInPipeSuffix));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // thenApply opens the reader only after the writer's open completes, which keeps the
        // service's opens in the same order as the client's.
        CompletableFuture<DataInputStream> serviceReader = serviceWriter.thenApply(writer -> {
            try {
                return new DataInputStream(new FileInputStream(basePath + Constants.ClientOutPipeSuffix));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        EndPointManager manager = new EndPointManager.ServiceBasedClientStreamEndPointManager();
        final LinkedBlockingQueue<Object> routed = new LinkedBlockingQueue<Object>();
        // routed::add queues every routed object, messages and status reports alike, for the polls
        // below.
        manager.attachMessageRouter(routed::add);
        manager.ensureRunState(true, false);

        // This get returns only once the manager has opened its end of the in pipe, because the
        // FIFO open blocks until then.
        DataOutputStream writer = serviceWriter.get(10, TimeUnit.SECONDS);
        MessageSerializer.getInstance().serialize(writer, new Messages.ClientChatMessage("to the client"));
        writer.flush();
        assertEquals("to the client", ((Messages.ClientChatMessage) routed.poll(10, TimeUnit.SECONDS)).text);

        manager.enqueueOutgoingMessage(new Messages.ClientChatMessage("to the service"));
        Object sent = MessageSerializer.getInstance().deserialize(serviceReader.get(10, TimeUnit.SECONDS), null);
        assertEquals("to the service", ((Messages.ClientChatMessage) sent).text);

        // Closing the writer ends the client's input stream, and the next routed object must then
        // be a Stopped status message.
        writer.close();
        Messages.EndPointStatusMessage stopped = (Messages.EndPointStatusMessage) routed.poll(10, TimeUnit.SECONDS);
        assertEquals(EndPointStatus.Stopped, stopped.status);
        // isRunning can turn false after the status message is routed, so it is polled every 10 ms
        // for up to ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (manager.isRunning() && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertFalse(manager.isRunning());
    }
}
