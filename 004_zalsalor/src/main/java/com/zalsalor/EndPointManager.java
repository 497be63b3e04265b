package com.zalsalor;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public abstract class EndPointManager extends ThreadRunner {

    private final TraceSource traceSource = new TraceSource(getClass(), false);

    private Services.MessageRouter<Object> messageRouter;
    private Queue<Object> outgoingQueue = new LinkedList<Object>();
    private Queue<Object> unroutedMessageQueue = new LinkedList<Object>();
    private int sentMessageCount;
    private int receivedMessageCount;

    public EndPointManager() {
        super(6, false);
    }

    protected Queue<Object> getOutgoingQueue() {
        return outgoingQueue;
    }

    public long getSentMessageCount() {
        return sentMessageCount;
    }

    public long getReceivedMessageCount() {
        return receivedMessageCount;
    }

    @Override
    protected void onStopped(boolean wasUnexpected) {
        // Stopped is routed before the base handling runs.
        routeIncomingStatusMessage(EndPointStatus.Stopped);
        super.onStopped(wasUnexpected);
    }

    public void resetRetryInterval() {
        signal();
    }

    /**
     * A router may be attached only once. Buffered messages are replayed in arrival order while
     * holding the lock, so later messages cannot overtake them.
     */
    public void attachMessageRouter(Services.MessageRouter<Object> messageRouter) {
        synchronized (unroutedMessageQueue) {
            Extensions.assertNull(this.messageRouter);

            this.messageRouter = messageRouter;

            while (!unroutedMessageQueue.isEmpty()) {
                this.messageRouter.routeMessage(unroutedMessageQueue.remove());
            }
        }
    }

    protected void routeIncomingStatusMessage(EndPointStatus endPointStatus) {
        routeIncomingMessage(new Messages.EndPointStatusMessage(endPointStatus, new Date()));
    }

    /**
     * Messages that arrive before a router is attached are buffered. The second check under the
     * lock stops a message from being queued after attachMessageRouter has drained the queue.
     */
    protected void routeIncomingMessage(Object message) {
        if (messageRouter != null) {
            messageRouter.routeMessage(message);
        } else {
            synchronized (unroutedMessageQueue) {
                if (messageRouter != null) {
                    messageRouter.routeMessage(message);
                } else {
                    unroutedMessageQueue.add(message);
                }
            }
        }
    }

    public void enqueueOutgoingMessage(Object message) {
        synchronized (syncLock) {
            getOutgoingQueue().add(message);

            traceSource.traceMessage("-> Enqueued message %s", message);

            // Wakes the sending loop, which waits on syncLock when the queue is empty.
            syncLock.notifyAll();
        }
    }

    public int getOutgoingQueueDepth() {
        return getOutgoingQueue().size();
    }

    protected Object receiveMessage(DataInput reader, Class<?> requireBaseClass) throws IOException {
        Object message = MessageSerializer.getInstance().deserialize(reader, requireBaseClass);

        traceSource.traceMessage("<<<--- Deserialized message %s", message);

        // Incremented only after deserialization succeeds, so failed reads are not counted.
        receivedMessageCount++;

        return message;
    }

    protected void sendMessage(DataOutput writer, Object message) throws IOException {
        MessageSerializer.getInstance().serialize(writer, message);

        traceSource.traceMessage("--->>> Serialized message %s", message);

        // Counted after serialization. The bytes may still be buffered, not yet flushed.
        sentMessageCount++;
    }

    public static class SocketEndPointManager extends EndPointManager {

        private Messages.EndPointConfigurationMessage configurationMessage = new Messages.EndPointConfigurationMessage();

        public SocketEndPointManager(
                ClientLaunchParameters clientLaunchParameters,
                Messages.Version clientVersion,
                Messages.ClientType clientType) {

            // Only the key and the host are required. The other launch parameters may be null.
            configurationMessage.encryptionKey = Extensions.assertArgumentNonNull(clientLaunchParameters.encryptionKey);
            configurationMessage.sessionID = clientLaunchParameters.sessionID;
            configurationMessage.host = Extensions.assertArgumentNonNull(clientLaunchParameters.host);
            configurationMessage.port = clientLaunchParameters.port;
            configurationMessage.accessToken = clientLaunchParameters.accessToken;
            configurationMessage.participantName = clientLaunchParameters.participantName;
            configurationMessage.nameCallbackFormat = processString(clientLaunchParameters.processType, clientLaunchParameters.nameCallbackFormat);
            configurationMessage.clientVersion = clientVersion;
            configurationMessage.clientType = clientType;
            configurationMessage.sessionType = clientLaunchParameters.sessionType;
            configurationMessage.processType = clientLaunchParameters.processType;
            configurationMessage.logonSessionID = clientLaunchParameters.logonSessionID;
            configurationMessage.attributes = clientLaunchParameters.attributes;

            if (clientLaunchParameters.customPropertyValueCallbackFormats != null) {
                configurationMessage.customPropertyValueCallbackFormats = new String[clientLaunchParameters.customPropertyValueCallbackFormats.length];

                for (int i = 0; i < clientLaunchParameters.customPropertyValueCallbackFormats.length; i++) {
                    configurationMessage.customPropertyValueCallbackFormats[i] = processString(clientLaunchParameters.processType, clientLaunchParameters.customPropertyValueCallbackFormats[i]);
                }
            }
        }

        /**
         * Guests get environment variables expanded, with null treated as empty. Other process
         * types keep the value unchanged, including null.
         */
        private String processString(ProcessType processType, String s) {
            return processType == ProcessType.Guest ? Extensions.expandEnvironmentVariables(s == null ? "" : s) : s;
        }

        @Override
        protected void onStarted() {
            super.onStarted();

            routeIncomingMessage(configurationMessage);
        }

        private static class ThreadSharedState {

            public NetworkConnection networkConnection;
            public byte[] secretKey;
            public byte[] clientRandom;
            public boolean allowNonHandshakeMessages;
            public long pingTickCount;
            public long pingTimeMilliseconds;

        }

        @Override
        public void run() throws Throwable {
            boolean useProxy = false;

            long currentRetryIntervalMilliseconds = 0l;

            while (!isStopping()) {
                final ThreadSharedState threadSharedState = new ThreadSharedState();

                boolean startedIncomingThread = false;

                long startedTickCount = System.currentTimeMillis();

                long flushAtTickCount = Long.MAX_VALUE;

                threadSharedState.pingTimeMilliseconds = 120000l;

                Socket socket;
                try {
                    // NO_PROXY keeps the socket from applying a proxy on its own. Proxy choice is
                    // left to Extensions.connect. The fallback covers runtimes without the
                    // Socket(Proxy) constructor.
                    socket = new Socket(Proxy.NO_PROXY);
                } catch (NoSuchMethodError e) {
                    socket = new Socket();
                }

                threadSharedState.networkConnection = new NetworkConnection(socket);

                Thread incomingThread = Extensions.createThread(new Runnable() {
                    public void run() {
                        runIncomingThread(threadSharedState);
                    }
                }, "EndPointManagerIncoming", Thread.NORM_PRIORITY);

                try {
                    routeIncomingStatusMessage(EndPointStatus.Connecting);

                    // These options are best-effort. A failure here does not abort the connection.
                    try {
                        threadSharedState.networkConnection.socket.setTcpNoDelay(true);
                        threadSharedState.networkConnection.socket.setKeepAlive(true);
                    } catch (Exception e) {
                    }

                    // The ping deadline is armed before connecting, so a silent server still ends
                    // the attempt after 120 s.
                    threadSharedState.pingTickCount = System.currentTimeMillis() + threadSharedState.pingTimeMilliseconds;

                    ProxySelector proxySelector = null;

                    // alternate between a direct connection and the default proxy on each attempt
                    if (useProxy = !useProxy) {
                        proxySelector = ProxySelector.getDefault();
                    }

                    InetSocketAddress endPoint = new InetSocketAddress(configurationMessage.host, configurationMessage.port);

                    Extensions.connect(threadSharedState.networkConnection.socket, endPoint, proxySelector);

                    threadSharedState.networkConnection.initialize();

                    routeIncomingMessage(new Messages.LocalAddressMessage(ByteArraySegment.tryCreateInstance(threadSharedState.networkConnection.socket.getLocalAddress().getAddress())));

                    routeIncomingStatusMessage(EndPointStatus.Negotiating);

                    // The secret key goes to the server only encrypted with the configured public
                    // key. The client random goes in clear.
                    threadSharedState.secretKey = Extensions.generateEncryptionBytes(16, false);
                    threadSharedState.clientRandom = Extensions.generateEncryptionBytes(32, false);

                    int protocolVersion = OSToolkit.getInstance().getProtocolVersion();

                    Messages.ClientHelloMessage2 helloMessage;

                    // The same threshold of 17 picks ConnectSessionMessage6 over
                    // ConnectSessionMessage5 in createInitiateSessionMessage. Keep the two checks
                    // in step.
                    if (protocolVersion >= 17) {
                        helloMessage = new Messages.ClientHelloMessage3();
                        ((Messages.ClientHelloMessage3) helloMessage).protocolVersion = protocolVersion;
                    } else {
                        helloMessage = new Messages.ClientHelloMessage2();
                    }

                    helloMessage.hostName = configurationMessage.host;
                    helloMessage.clientType = configurationMessage.clientType;
                    helloMessage.clientVersion = configurationMessage.clientVersion;
                    helloMessage.encryptedSecretKey = ByteArraySegment.tryCreateInstance(Extensions.encryptAsymmetric(configurationMessage.encryptionKey.toArray(), threadSharedState.secretKey));
                    helloMessage.random = ByteArraySegment.tryCreateInstance(threadSharedState.clientRandom);
                    helloMessage.routerOverriddenNetworkAddress = ByteArraySegment.createInstance(16);
                    helloMessage.clientMachineCookie = ByteArraySegment.tryCreateInstance(Extensions.getMachineSpecificBytes());

                    synchronized (syncLock) {
                        // Messages left over from an earlier connection are discarded, so the
                        // hello is always the first message on a new socket.
                        getOutgoingQueue().clear();
                        getOutgoingQueue().add(helloMessage);
                    }

                    while (true) {
                        Object message = null;

                        synchronized (syncLock) {
                            // Checked first so the loop exits as soon as the incoming thread
                            // closes the connection and calls notifyAll.
                            if (threadSharedState.networkConnection.isDisposed) {
                                break;
                            } else if (getOutgoingQueue().size() != 0) {
                                message = getOutgoingQueue().remove();
                            } else if (isStopping()) {
                                break;
                            } else if (!startedIncomingThread) {
                                startedIncomingThread = true;
                                incomingThread.start();
                            } else {
                                long currentTickCount = System.currentTimeMillis();

                                // a negative ping tick count means a ping is outstanding
                                if (currentTickCount > Math.abs(threadSharedState.pingTickCount)) {
                                    // The ping deadline passed while a ping was still unanswered,
                                    // so this attempt ends and the outer loop reconnects.
                                    if (threadSharedState.pingTickCount < 0l) {
                                        break;
                                    }

                                    message = new Messages.PingMessage();

                                    // Stored negated to mark the ping as outstanding. The incoming
                                    // thread sets it back to a positive deadline on any received
                                    // message.
                                    threadSharedState.pingTickCount = -(currentTickCount + threadSharedState.pingTimeMilliseconds);
                                } else {
                                    // Sleep until the earlier of the flush deadline and the ping
                                    // deadline. With no pending flush, flushAtTickCount is
                                    // Long.MAX_VALUE, so the ping deadline alone decides.
                                    long waitMilliseconds = Math.min(flushAtTickCount, Math.abs(threadSharedState.pingTickCount)) - currentTickCount;

                                    Extensions.waitQuietlyIfPositive(syncLock, waitMilliseconds);
                                }
                            }
                        }

                        // Before the ServerHello arrives only HandshakeMessage instances are
                        // written. Any other message dequeued in that phase is dropped, not
                        // requeued.
                        if (message == null ? false : threadSharedState.allowNonHandshakeMessages ? true : message instanceof Messages.HandshakeMessage) {
                            sendMessage(threadSharedState.networkConnection.writer, message);
                        }

                        int unflushedByteCount = threadSharedState.networkConnection.writeStream.getUnflushedByteCount();

                        // Writes are coalesced. The stream is flushed once 1000 bytes are pending,
                        // or about 10 ms after the first unflushed write, with 2 ms of slack so
                        // the wait above does not undershoot.
                        if (unflushedByteCount == 0) {
                            flushAtTickCount = Long.MAX_VALUE;
                        } else if ((unflushedByteCount >= 1000) ||
                                (flushAtTickCount != Long.MAX_VALUE && System.currentTimeMillis() >= flushAtTickCount - 2l)) {
                            threadSharedState.networkConnection.writeStream.flush();

                            flushAtTickCount = Long.MAX_VALUE;
                        } else if (flushAtTickCount == Long.MAX_VALUE) {
                            flushAtTickCount = System.currentTimeMillis() + 10l;
                        }
                    }

                    if (flushAtTickCount != 0l && !threadSharedState.networkConnection.isDisposed) {
                        threadSharedState.networkConnection.writeStream.flush();
                    }
                } catch (Throwable ex) {
                    Constants.ExceptionTraceSource.traceException(ex);

                    routeIncomingMessage(new Messages.ErrorMessageMessage(ex.getMessage()));
                } finally {
                    // The connection is closed before joining so the incoming thread is not left
                    // reading from an open socket.
                    Extensions.closeQuietly(threadSharedState.networkConnection);

                    if (incomingThread.getState() != Thread.State.TERMINATED) {
                        incomingThread.join();
                    }
                }

                // An attempt that lasted over 30 s resets the backoff, so the next connect is
                // immediate.
                if (System.currentTimeMillis() - startedTickCount > 30000l) {
                    currentRetryIntervalMilliseconds = 0l;

                    threadSharedState.pingTimeMilliseconds = Math.max(55000l, threadSharedState.pingTimeMilliseconds / 2);
                } else {
                    // Short-lived attempts back off by 1.5x, bounded by 2000 ms and the
                    // MaxRetrySleepMilliseconds setting, for example 0 -> 2000 -> 3000 -> 4500 ms.
                    // A missing or non-numeric setting makes parseInt throw outside the try and
                    // ends run().
                    currentRetryIntervalMilliseconds = Extensions.getBoundedValue(2000l, (int) (currentRetryIntervalMilliseconds * 1.5f), Integer.parseInt(ConfigurationSettingsProvider.getConfigurationSettingValue("MaxRetrySleepMilliseconds")));
                }

                if (!isStopping() && currentRetryIntervalMilliseconds != 0) {
                    routeIncomingStatusMessage(EndPointStatus.SleepingForRetry);

                    // Measured from the start of the attempt, so time spent connecting counts
                    // toward the retry interval.
                    waitUnlessStoppingUntil(startedTickCount + currentRetryIntervalMilliseconds);
                }
            }
        }

        private void runIncomingThread(ThreadSharedState threadSharedState) {
            try {
                while (true) {
                    threadSharedState.networkConnection.readStream.skipAvailableUntilNonZero();

                    Object message = receiveMessage(threadSharedState.networkConnection.reader, null);

                    // Any received message counts as proof of life. Storing a positive deadline
                    // also clears an outstanding ping.
                    threadSharedState.pingTickCount = System.currentTimeMillis() + threadSharedState.pingTimeMilliseconds;

                    if (message instanceof Messages.ServerHelloMessage) {
                        // Combines the 16-byte secret key and the 32-byte client random sent in
                        // the hello with the server's random.
                        KeySet keys = Extensions.deriveKeys(threadSharedState.secretKey, threadSharedState.clientRandom, ((Messages.ServerHelloMessage) message).random.copyBytes());

                        // Both directions switch to the derived keys before InitiateSession is
                        // enqueued, so that message and everything after it goes over the secure
                        // channel.
                        threadSharedState.networkConnection.readStream.startSecureChannel(keys.serverWriteKey, keys.serverWriteInitializationVector);
                        threadSharedState.networkConnection.writeStream.startSecureChannel(keys.clientWriteKey, keys.clientWriteInitializationVector);

                        Messages.InitiateSessionMessage initiateSessionMessage = createInitiateSessionMessage();

                        enqueueOutgoingMessage(initiateSessionMessage);

                        threadSharedState.allowNonHandshakeMessages = true;
                    } else if (message instanceof Messages.SessionInfoMessageOld5) {
                        EndPointStatus newEndPointStatus = getInSessionEndPointStatus(
                                ((Messages.SessionInfoMessageOld5) message).connections,
                                ((Messages.SessionInfoMessageOld5) message).currentConnectionID);

                        routeIncomingMessage(new Messages.ErrorMessageMessage(null));
                        routeIncomingStatusMessage(newEndPointStatus);
                    } else if (message instanceof Messages.SessionWaitingMessage) {
                        routeIncomingMessage(new Messages.ErrorMessageMessage(null));
                        routeIncomingStatusMessage(message instanceof Messages.SessionAlreadyConnectedMessage ? EndPointStatus.SleepingForFreeSlot : EndPointStatus.SleepingForFreeLicense);

                        // This wait runs on the incoming thread, so nothing is read for up to 30
                        // s. That is shorter than the 120 s ping deadline, so the connection
                        // survives the wait.
                        long waitUntilTickCount = System.currentTimeMillis() + 30000;

                        while (true) {
                            if (isStopping()) {
                                break;
                            }

                            long delay = waitUntilTickCount - System.currentTimeMillis();

                            if (delay <= 0) {
                                // After 30 s the session request is retried on the same
                                // connection. The waiting message itself is still routed below.
                                routeIncomingStatusMessage(EndPointStatus.Negotiating);

                                Messages.InitiateSessionMessage initiateSessionMessage = createInitiateSessionMessage();

                                enqueueOutgoingMessage(initiateSessionMessage);

                                break;
                            }

                            waitUnlessSignaled(delay);
                        }
                    } else if (message instanceof Messages.SessionKeyInvalidMessage) {
                        // Thrown to end the incoming thread. The handler below closes the
                        // connection, which makes the sending loop end this attempt.
                        throw new SecurityException("Public key mismatch");
                    }

                    // Every message is routed, including the ones handled above.
                    routeIncomingMessage(message);
                }
            } catch (Throwable ex) {
                // Closing under syncLock and notifying wakes the sending loop so it sees
                // isDisposed and stops waiting.
                synchronized (syncLock) {
                    Extensions.closeQuietly(threadSharedState.networkConnection);
                    syncLock.notifyAll();
                }

                Constants.ExceptionTraceSource.traceException(ex);

                routeIncomingMessage(new Messages.ErrorMessageMessage(ex.getMessage()));
            }
        }

        private Messages.InitiateSessionMessage createInitiateSessionMessage() throws GeneralSecurityException {
            // Access-session guests create the session. A null or empty session ID is replaced by
            // the machine-based one.
            if (configurationMessage.sessionType == SessionType.Access && configurationMessage.processType == ProcessType.Guest) {
                return new Messages.CreateSessionMessage5(
                        configurationMessage.sessionID != null && !configurationMessage.sessionID.equals(Constants.EmptyUUID) ? configurationMessage.sessionID : Extensions.getMachineBasedSessionID(),
                        configurationMessage.processType,
                        configurationMessage.nameCallbackFormat,
                        configurationMessage.customPropertyValueCallbackFormats);
            } else if (OSToolkit.getInstance().getProtocolVersion() < 17) {
                return new Messages.ConnectSessionMessage5(configurationMessage.sessionID, configurationMessage.processType,
                        configurationMessage.accessToken == null ? ByteArraySegment.createInstance(0) : configurationMessage.accessToken,
                        configurationMessage.participantName);
            } else {
                return new Messages.ConnectSessionMessage6(configurationMessage.sessionID, configurationMessage.processType,
                        configurationMessage.accessToken == null ? ByteArraySegment.createInstance(0) : configurationMessage.accessToken,
                        configurationMessage.participantName, configurationMessage.logonSessionID);
            }
        }

        /**
         * Precedence: with more than one connection and any screen capturer the status is
         * Connected. Otherwise the own connection decides, checking missing peer, refused consent
         * and needed consent in that order. Everything else, including an own ID not in the list,
         * gives WaitingForCapture.
         */
        private EndPointStatus getInSessionEndPointStatus(Messages.SessionConnectionInfo[] sessionConnections, UUID currentConnectionID) {
            Messages.SessionConnectionInfo currentConnection = null;

            boolean anyHosts = false;
            boolean anyGuests = false;
            boolean anyCapturers = false;

            for (Messages.SessionConnectionInfo c : sessionConnections) {
                if (c.connectionID.equals(currentConnectionID)) {
                    currentConnection = c;
                }

                // The own connection is counted too, so a lone host gives WaitingForGuest.
                anyHosts |= c.processType == ProcessType.Host;
                anyGuests |= c.processType == ProcessType.Guest;
                anyCapturers |= c.attributes.contains(Messages.SessionConnectionInfoAttribute.CAPTURE_SCREEN);
            }

            if (sessionConnections.length > 1 && anyCapturers) {
                return EndPointStatus.Connected;
            }

            if (currentConnection != null) {
                if (currentConnection.processType == ProcessType.Host && !anyGuests) {
                    return EndPointStatus.WaitingForGuest;
                }

                if (currentConnection.processType == ProcessType.Guest && !anyHosts) {
                    return EndPointStatus.WaitingForHost;
                }

                if (currentConnection.attributes.contains(Messages.SessionConnectionInfoAttribute.REFUSED_CONSENT)) {
                    return EndPointStatus.RefusedConsent;
                }

                if (currentConnection.attributes.contains(Messages.SessionConnectionInfoAttribute.NEEDS_CONSENT)) {
                    return EndPointStatus.WaitingForConsent;
                }
            }

            return EndPointStatus.WaitingForCapture;
        }

    }

    public static class StreamEndPointManager extends EndPointManager {

        private InputStream inputStream;
        private OutputStream outputStream;

        public StreamEndPointManager(Tuple.TuplePair<? extends InputStream, ? extends OutputStream> streams) {
            inputStream = streams.getItem1();
            outputStream = streams.getItem2();
        }

        @Override
        protected void run() throws Throwable {
            DataOutput writer = new DataOutputStream(outputStream);

            Thread incomingThread = Extensions.createThread(
                    new Runnable() {
                        public void run() {
                            runIncomingThread();
                        }
                    },
                    "EndPointManagerIncoming",
                    Thread.NORM_PRIORITY);

            incomingThread.start();

            try {
                while (true) {
                    Object message = null;

                    synchronized (syncLock) {
                        // The queue is drained before stopping is honoured, so messages enqueued
                        // before stop are still written.
                        if (!getOutgoingQueue().isEmpty()) {
                            message = getOutgoingQueue().remove();
                        } else if (isStopping()) {
                            break;
                        } else {
                            // No timeout. The loop relies on notifyAll, as sent by
                            // enqueueOutgoingMessage.
                            syncLock.wait();
                        }
                    }

                    if (message != null) {
                        sendMessage(writer, message);

                        // Flushed after every message. This manager does no coalescing.
                        outputStream.flush();
                    }
                }
            } finally {
                // The reader ends only at end of input or on an error, and then it requests
                // stopping itself.
                incomingThread.join();
            }
        }

        private void runIncomingThread() {
            DataInput reader = new DataInputStream(inputStream);

            try {
                while (true) {
                    routeIncomingMessage(receiveMessage(reader, null));
                }
            } catch (EOFException ex) {
            } catch (Exception ex) {
                Constants.ExceptionTraceSource.traceException(ex);
            }

            // Losing the input side stops the whole manager, including the sending loop.
            signalStopping();
        }

        @Override
        protected void onStopped(boolean wasUnexpected) {
            // The streams are closed only when the manager stops.
            Extensions.closeQuietly(outputStream);
            Extensions.closeQuietly(inputStream);

            super.onStopped(wasUnexpected);
        }

    }

}
