package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalsalor.stubs.RelayStandIn;

/**
 * The client's SocketEndPointManager against the relay stand-in on a free loopback port.
 */
class RelayConnectionTest {
    @TempDir
    Path directory;

    private final List<AutoCloseable> closeables = new ArrayList<AutoCloseable>();
    private int port;

    /** Keeps what a manager routes, in order. */
    static class Recorder implements Services.MessageRouter<Object> {
        final LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();
        final List<EndPointStatus> statuses = new ArrayList<EndPointStatus>();
        Messages.EndPointStatusMessage latestStatusMessage;

        public void routeMessage(Object message) {
            messages.add(message);
        }

        Messages.EndPointStatusMessage awaitStatus(EndPointStatus status) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20000;
            while (latestStatusMessage == null || latestStatusMessage.status != status) {
                Object message = messages.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                assertNotNull(message, "no " + status + " after " + statuses);
                if (message instanceof Messages.EndPointStatusMessage) {
                    latestStatusMessage = (Messages.EndPointStatusMessage) message;
                    statuses.add(latestStatusMessage.status);
                }
            }
            return latestStatusMessage;
        }
    }

    @AfterEach
    void closeAll() throws Exception {
        for (AutoCloseable closeable : closeables)
            closeable.close();
    }

    private RelayStandIn startRelay(RSAPrivateCrtKey key, int port) throws Exception {
        RelayStandIn relay = new RelayStandIn(key, 8, 0, false, null);
        this.port = relay.start(port);
        closeables.add(relay);
        return relay;
    }

    private Recorder connect(ClientLaunchParameters parameters) {
        EndPointManager.SocketEndPointManager manager = new EndPointManager.SocketEndPointManager(parameters, new Messages.Version(Constants.DefaultVersion), Messages.ClientType.JAVA_SWING);
        Recorder recorder = new Recorder();
        manager.attachMessageRouter(recorder);
        manager.ensureRunState(true, false);
        closeables.add(0, manager);
        return recorder;
    }

    @Test
    void guestAndHostJoinTheirSessionAndRetryWhenTheRelayGoes() throws Exception {
        RelayStandIn relay = startRelay(RelayStandIn.loadOrCreateKey(directory.resolve("relay-key.der").toFile()), 0);
        UUID sessionID = UUID.randomUUID();

        Recorder guest = connect(relay.createLaunchParameters(port, sessionID, ProcessType.Guest, "guest", null));
        guest.awaitStatus(EndPointStatus.WaitingForHost);
        assertEquals(List.of(EndPointStatus.Connecting, EndPointStatus.Negotiating, EndPointStatus.WaitingForHost), guest.statuses);
        Recorder host = connect(relay.createLaunchParameters(port, sessionID, ProcessType.Host, "host", null));
        Messages.EndPointStatusMessage guestStatus = guest.awaitStatus(EndPointStatus.Connected);
        host.awaitStatus(EndPointStatus.Connected);
        assertEquals(8, guestStatus.screenCodecID);
        assertEquals(2, guestStatus.connections.length);

        relay.close();
        guest.awaitStatus(EndPointStatus.EncounteredError);
        guest.awaitStatus(EndPointStatus.SleepingForRetry);
    }

    @Test
    void aKeyOfAnotherRelayEndsInAnError() throws Exception {
        RelayStandIn relay = startRelay(RelayStandIn.loadOrCreateKey(directory.resolve("relay-key.der").toFile()), 0);
        RelayStandIn otherRelay = new RelayStandIn(RelayStandIn.loadOrCreateKey(directory.resolve("other-key.der").toFile()), 8, 0, false, null);
        Recorder guest = connect(otherRelay.createLaunchParameters(port, UUID.randomUUID(), ProcessType.Guest, "guest", null));
        assertEquals("Public key mismatch", guest.awaitStatus(EndPointStatus.EncounteredError).latestErrorMessage);
        assertFalse(guest.statuses.contains(EndPointStatus.WaitingForHost));
    }
}
