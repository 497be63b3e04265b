package com.zalsalor;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public abstract class EndPointManager extends ThreadRunner {

    private final TraceSource traceSource = new TraceSource(getClass(), false);

    private Services.MessageRouter<Object> messageRouter;

    private Queue<Object> outgoingQueue = new LinkedList<Object>();

    private Queue<Object> unroutedMessageQueue = new LinkedList<Object>();

    private int sentMessageCount, receivedMessageCount;

    protected Queue<Object> getOutgoingQueue() {
        return outgoingQueue;
    }

    public long getSentMessageCount() {
        return sentMessageCount;
    }

    public long getReceivedMessageCount() {
        return receivedMessageCount;
    }

    public static class GuestConfiguration {

        private Messages.LogonSessionInfo2[] logonSessions;

        public GuestConfiguration(Messages.LogonSessionInfo2[] logonSessions) {
            this.logonSessions = logonSessions;
        }
    }

    protected Delegates.Supplier<GuestConfiguration> guestConfigurationSupplier;

    public EndPointManager() {
        super(Constants.ThreadPriorityAboveNormal, false);
    }

    @Override
    protected void onStopped(boolean wasUnexpected) {
        // Reports Stopped before the base class handles the stop.
        routeIncomingEndPointStatusMessage(EndPointStatus.Stopped, null, null, null);
        super.onStopped(wasUnexpected);
    }

    /**
     * Only calls signal(). No interval field is changed here.
     */
    public void resetRetryInterval() {
        signal();
    }

    /**
     * A router can be attached only once. Messages routed before then are delivered here in
     * arrival order.
     */
    public void attachMessageRouter(Services.MessageRouter<Object> messageRouter) {
        synchronized (unroutedMessageQueue) {
            Extensions.assertNull(this.messageRouter);
            this.messageRouter = messageRouter;
            while (!unroutedMessageQueue.isEmpty())
                this.messageRouter.routeMessage(unroutedMessageQueue.remove());
        }
    }

    protected void routeIncomingStatusMessage(EndPointStatus status) {
        routeIncomingEndPointStatusMessage(status, null, null, null);
    }

    protected void routeIncomingEndPointStatusMessage(EndPointStatus status, String latestErrorMessage, byte[] localIPAddress, byte[] localMacAddress) {
        routeIncomingEndPointStatusMessage(status, latestErrorMessage, localIPAddress, localMacAddress, null);
    }

    protected void routeIncomingEndPointStatusMessage(EndPointStatus status, String latestErrorMessage, byte[] localIPAddress, byte[] localMacAddress, Messages.SessionInfoMessage sessionInfoMessage) {
        Messages.EndPointStatusMessage endPointStatusMessage = new Messages.EndPointStatusMessage();
        // When session info is given, the status argument is ignored and the status is recomputed
        // from the connection list.
        if (sessionInfoMessage != null) {
            endPointStatusMessage.status = getInSessionEndPointStatus(sessionInfoMessage.connections, sessionInfoMessage.currentConnectionID);
            endPointStatusMessage.annotationMode = sessionInfoMessage.annotationMode;
            endPointStatusMessage.screenCodecID = sessionInfoMessage.screenCodecID;
            endPointStatusMessage.alternateScreenCodecID = sessionInfoMessage.alternateScreenCodecID;
            endPointStatusMessage.currentConnectionID = sessionInfoMessage.currentConnectionID;
            endPointStatusMessage.connections = sessionInfoMessage.connections;
            endPointStatusMessage.title = sessionInfoMessage.title;
            endPointStatusMessage.screenQualityLevel = sessionInfoMessage.screenQualityLevel;
            endPointStatusMessage.soundCaptureMode = sessionInfoMessage.soundCaptureMode;
            endPointStatusMessage.attributes = sessionInfoMessage.attributes;
            endPointStatusMessage.currentLogonSessionID = sessionInfoMessage.currentLogonSessionID;
            endPointStatusMessage.logonSessions = sessionInfoMessage.logonSessions;
            endPointStatusMessage.viewportBounds = sessionInfoMessage.viewportBounds;
        } else {
            endPointStatusMessage.status = status;
        }
        endPointStatusMessage.statusTime = new java.util.Date();
        endPointStatusMessage.latestErrorMessage = latestErrorMessage;
        endPointStatusMessage.localIPAddress = ByteArraySegment.tryCreateInstance(localIPAddress);
        endPointStatusMessage.localMacAddress = ByteArraySegment.tryCreateInstance(localMacAddress);
        routeIncomingMessage(endPointStatusMessage);
    }

    protected EndPointStatus getInSessionEndPointStatus(Messages.SessionConnectionInfo[] sessionConnections, final UUID currentConnectionID) {
        List<Messages.SessionConnectionInfo> sessionConnectionsAsList = Arrays.asList(sessionConnections);
        final Messages.SessionConnectionInfo currentConnection =
                Extensions.firstOrDefault(
                        sessionConnectionsAsList,
                        new Delegates.Predicate<Messages.SessionConnectionInfo>() {
                            public boolean test(Messages.SessionConnectionInfo sessionConnectionInfo) {
                                return sessionConnectionInfo.connectionID.equals(currentConnectionID);
                            }
                        });
        // Checks run in priority order. Consent refusal wins over a pending consent, and both win
        // over missing join permission. These apply only when the current connection ID is found
        // in the list.
        if (currentConnection != null &&
                currentConnection.attributes.contains(Messages.SessionConnectionInfoAttribute.REFUSED_CONSENT))
            return EndPointStatus.RefusedConsent;
        else if (currentConnection != null &&
                currentConnection.attributes.contains(Messages.SessionConnectionInfoAttribute.NEEDS_CONSENT))
            return EndPointStatus.WaitingForConsent;
        else if (currentConnection != null && currentConnection.attributes.contains(Messages.SessionConnectionInfoAttribute.NEEDS_JOIN_LOGON_SESSION_PERMISSION_OR_CAPABILITY))
            return EndPointStatus.SessionInaccessible;
        else if (sessionConnectionsAsList.size() > 1 &&
                Extensions.any(
                        sessionConnectionsAsList,
                        new Delegates.Predicate<Messages.SessionConnectionInfo>() {
                            public boolean test(Messages.SessionConnectionInfo sessionConnectionInfo) {
                                return sessionConnectionInfo.attributes.contains(Messages.SessionConnectionInfoAttribute.CAPTURE_SCREEN);
                            }
                        }))
            return EndPointStatus.Connected;
        else if (currentConnection != null &&
                Extensions.all(
                        sessionConnectionsAsList,
                        new Delegates.Predicate<Messages.SessionConnectionInfo>() {
                            public boolean test(Messages.SessionConnectionInfo sessionConnectionInfo) {
                                return sessionConnectionInfo.processType == currentConnection.processType;
                            }
                        }))
            return currentConnection.processType == ProcessType.Guest ?
                    EndPointStatus.WaitingForHost :
                    EndPointStatus.WaitingForGuest;
        else
            return EndPointStatus.WaitingForCapture;
    }

    protected void routeIncomingMessage(Object message) {
        // Unlocked fast path once a router exists. The locked re-check ensures a message is never
        // queued after attachMessageRouter has drained the queue.
        if (messageRouter != null)
            messageRouter.routeMessage(message);
        else {
            synchronized (unroutedMessageQueue) {
                if (messageRouter != null)
                    messageRouter.routeMessage(message);
                else
                    unroutedMessageQueue.add(message);
            }
        }
    }

    public void enqueueOutgoingMessage(Object message) {
        // Notifying syncLock wakes a writer loop waiting for work.
        synchronized (syncLock) {
            getOutgoingQueue().add(message);
            traceSource.traceMessage("-> Enqueued message %s", message);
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

        private static class ThreadSharedState {

            public int threadStatus; // 0: not started; 1: started; 2: incoming thread completed;
            public NetworkConnection networkConnection;
            public byte[] secretKey;
            public byte[] clientRandom;
            public boolean isNetworkUnreachable;
            public boolean isHandshakeComplete;
            public long pingMillisecondCount; // negative while a sent ping is awaiting a response
            public long pingIntervalMilliseconds;
            public byte[] localIPAddress;
            public byte[] localMacAddress;
            public String latestErrorMessage;

        }

        private class Connection {
            public long startMillisecondCount, waitMilliseconds;
            public boolean wasHandshakeStarted, wasHandshakeComplete, wasNetworkReachable;

            public Connection(long waitMilliseconds, long startMillisecondCount, boolean wasNetworkReachable, boolean wasHandshakeStarted, boolean wasHandshakeComplete) {
                this.waitMilliseconds = waitMilliseconds;
                this.startMillisecondCount = startMillisecondCount;
                this.wasNetworkReachable = wasNetworkReachable;
                this.wasHandshakeStarted = wasHandshakeStarted;
                this.wasHandshakeComplete = wasHandshakeComplete;
            }
        }

        private static long calculatePingIntervalMilliseconds(LinkedList<Connection> latestConnections) {
            long durationMilliseconds = 0;
            for (Connection connection : latestConnections) {
                if (connection.wasHandshakeComplete) {
                    durationMilliseconds = System.currentTimeMillis() - connection.startMillisecondCount;
                    break;
                }
            }
            // Uses the age of the newest connection that completed its handshake, halved but at
            // least 100000 ms shorter. For 300000 ms that gives min(150000, 200000) = 150000; for
            // 150000 ms it gives min(75000, 50000) = 50000; for 50000 ms the result is negative.
            // With no completed handshake it returns Long.MAX_VALUE. The caller clamps every case
            // to 25000..120000 ms.
            return (durationMilliseconds == 0) ? Long.MAX_VALUE : Math.min(durationMilliseconds / 2, durationMilliseconds - 100000);
        }

        private static long calculateWaitTimeIntervalMilliseconds(LinkedList<Connection> latestConnections) {
            // With no history, the first attempt connects without waiting.
            if (latestConnections.size() == 0)
                return 0;
            Connection latestConnection = latestConnections.getFirst();
            long maxRetrySleepMilliseconds = Integer.parseInt(ConfigurationSettingsProvider.getConfigurationSettingValue(Constants.MaxRetrySleepMillisecondsKey));
            int handshakeStartedConnectionCount = 0;
            for (Connection connection : latestConnections) {
                if (connection.wasHandshakeStarted)
                    handshakeStartedConnectionCount++;
            }
            // Too many attempts that started a handshake within the kept history (at most 100)
            // forces the longest wait.
            if (handshakeStartedConnectionCount > Integer.parseInt(ConfigurationSettingsProvider.getConfigurationSettingValue(Constants.ClientConnectionLimitPerPeriodBeforeMaxWaitKey)))
                return maxRetrySleepMilliseconds;
            // A fresh start after a completed handshake, or after an attempt that did not wait,
            // retries after a fixed 2 seconds.
            if (latestConnection.wasHandshakeComplete || latestConnection.waitMilliseconds == 0)
                return Constants.MinRetrySleepMilliseconds;
            // Grows the previous wait by a random factor between 1.4 and 1.6, so 2000 ms becomes
            // 2800..3200 ms. The cap is MaxRetrySleepMilliseconds, or 30000 ms when the last
            // attempt found the network unreachable.
            return (long) Math.min(latestConnection.waitMilliseconds * (Constants.SuccessiveRetryTimeMultiplier + (Math.random() * Constants.SuccessiveRetryTimeMultiplierRandomVariance * 2) - Constants.SuccessiveRetryTimeMultiplierRandomVariance), latestConnection.wasNetworkReachable ? maxRetrySleepMilliseconds : Constants.MaxNetworkUnreachableRetrySleepMilliseconds);
        }

        private void assertNetworkConnectionValidity(NetworkConnection networkConnection, long pingIntervalMilliseconds, long pingMillisecondCount) {
            long maxDelayInPerformingWriteOperationMilliseconds = 3000;
            long maxDelayInSendingPingMessageWhenDueMilliseconds = 3000;

            long maxIntervalBetweenWriteOperationsMilliseconds = pingIntervalMilliseconds + maxDelayInSendingPingMessageWhenDueMilliseconds;

            long currentMillisecondCount = System.currentTimeMillis();
            long lastSuccessfulWriteMillisecondCount = networkConnection.writeOperationStatistics.getLastSuccessfulWriteMillisecondCount();
            // Throws only if a write has already succeeded, the last write is older than the ping
            // interval plus 3000 ms, and the ping deadline has also passed by 3000 ms. With a
            // 25000 ms interval, writes may be up to 28000 ms apart before the socket is rejected.
            if (lastSuccessfulWriteMillisecondCount != 0 &&
                    currentMillisecondCount - lastSuccessfulWriteMillisecondCount > maxIntervalBetweenWriteOperationsMilliseconds &&
                    currentMillisecondCount > Math.abs(pingMillisecondCount) + maxDelayInPerformingWriteOperationMilliseconds)
                throw new IllegalStateException("Current socket cannot be used for communication");
        }

        /**
         * Returns the first 6-byte hardware address of an interface that carries the given IP, or
         * null if none matches or the lookup fails.
         */
        public static byte[] tryGetMacAddressForIP(InetAddress ipAddress) {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] macAddressBytes = networkInterface.getHardwareAddress();
                    if (macAddressBytes != null && macAddressBytes.length == 6 &&
                            Collections.list(networkInterface.getInetAddresses()).contains(ipAddress))
                        return macAddressBytes;
                }
            } catch (java.lang.NoSuchMethodError error) {
                // the runtime lacks the hardware address lookup
            } catch (java.lang.Throwable e) {
                Constants.ExceptionTraceSource.traceException(e);
            }
            return null;
        }

        private Messages.EndPointConfigurationMessage configurationMessage;

        public SocketEndPointManager(ClientLaunchParameters clientLaunchParameters, Messages.Version clientVersion, Messages.ClientType clientType) {
            configurationMessage = new Messages.EndPointConfigurationMessage();
            // The encryption key and host must be non-null; the hello and the socket address need
            // them.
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
            configurationMessage.sessionTitle = clientLaunchParameters.sessionTitle;
            if (clientLaunchParameters.customPropertyValueCallbackFormats != null) {
                configurationMessage.customPropertyValueCallbackFormats = new String[clientLaunchParameters.customPropertyValueCallbackFormats.length];
                for (int i = 0; i < clientLaunchParameters.customPropertyValueCallbackFormats.length; i++)
                    configurationMessage.customPropertyValueCallbackFormats[i] = processString(clientLaunchParameters.processType, clientLaunchParameters.customPropertyValueCallbackFormats[i]);
            }
        }

        public SocketEndPointManager(ClientLaunchParameters clientLaunchParameters, Messages.Version clientVersion, Messages.ClientType clientType, Delegates.Supplier<GuestConfiguration> guestConfigurationSupplier) {
            this(clientLaunchParameters, clientVersion, clientType);

            this.guestConfigurationSupplier = guestConfigurationSupplier;
        }

        private String processString(ProcessType processType, String value) {
            // Only guest processes expand environment variables, and for them null becomes "".
            // Other process types get the value unchanged, including null.
            return processType == ProcessType.Guest ? Extensions.expandEnvironmentVariables(value == null ? "" : value) : value;
        }

        @Override
        protected void onStarted() {
            super.onStarted();
            // The configuration is the first message routed for this manager.
            // Queued until a router is attached if none is attached yet.
            routeIncomingMessage(configurationMessage);
        }

        @Override
        public void run() throws Throwable {
            boolean useProxy = false;

            LinkedList<Connection> latestConnections = new LinkedList<Connection>();
            while (!isStopping()) {
                final ThreadSharedState threadSharedState = new ThreadSharedState();

                long flushAtMillisecondCount = Long.MAX_VALUE;

                // Long.MAX_VALUE from the calculation means no handshake has completed yet, which
                // yields the 120000 ms upper bound.
                threadSharedState.pingIntervalMilliseconds = Extensions.getBoundedValue(Constants.MinPingIntervalMilliseconds, calculatePingIntervalMilliseconds(latestConnections), Constants.DefaultPingIntervalMilliseconds);

                long waitMilliseconds = calculateWaitTimeIntervalMilliseconds(latestConnections);
                if (waitMilliseconds > 0) {
                    routeIncomingEndPointStatusMessage(EndPointStatus.SleepingForRetry, threadSharedState.latestErrorMessage, threadSharedState.localIPAddress, threadSharedState.localMacAddress);
                    waitUnlessStopping(waitMilliseconds);
                }

                long startMillisecondCount = System.currentTimeMillis();

                Socket socket;
                try {
                    // The socket itself is told not to use a proxy because proxying is chosen per
                    // attempt in Extensions.connect. Older runtimes without this constructor fall
                    // back to the plain one.
                    socket = new Socket(Proxy.NO_PROXY);
                } catch (java.lang.NoSuchMethodError error) {
                    socket = new Socket(); // the runtime lacks the proxy-aware constructor
                }
                // Reads time out every 20 seconds, so the incoming loop can re-check connection
                // validity while the peer is silent.
                socket.setSoTimeout(Constants.ClientSocketReadTimeoutMilliseconds);
                threadSharedState.networkConnection = new NetworkConnection(socket);

                Thread incomingThread = Extensions.createThread(new Runnable() {
                    public void run() {
                        runIncomingThread(threadSharedState);
                    }
                }, "EndPointManagerIncoming", Thread.NORM_PRIORITY);
                try {
                    routeIncomingEndPointStatusMessage(EndPointStatus.Connecting, threadSharedState.latestErrorMessage, threadSharedState.localIPAddress, threadSharedState.localMacAddress);

                    try {
                        threadSharedState.networkConnection.socket.setTcpNoDelay(true);
                        threadSharedState.networkConnection.socket.setKeepAlive(true);
                    } catch (Exception e) {
                        // failures to set these socket options are ignored
                    }

                    threadSharedState.pingMillisecondCount = System.currentTimeMillis() + threadSharedState.pingIntervalMilliseconds;
                    ProxySelector proxySelector = null;
                    // alternate between direct and proxied connection attempts
                    // The flag flips on every attempt and starts false, so the first attempt goes
                    // through the default ProxySelector, the second connects directly, and so on.
                    useProxy = !useProxy;
                    if (useProxy)
                        proxySelector = ProxySelector.getDefault();
                    InetSocketAddress remoteEndPoint = new InetSocketAddress(configurationMessage.host, configurationMessage.port);
                    Extensions.connect(threadSharedState.networkConnection.socket, remoteEndPoint, proxySelector);

                    threadSharedState.networkConnection.initialize();
                    threadSharedState.localIPAddress = threadSharedState.networkConnection.socket.getLocalAddress().getAddress();
                    threadSharedState.localMacAddress = tryGetMacAddressForIP(InetAddress.getByAddress(threadSharedState.localIPAddress));
                    threadSharedState.latestErrorMessage = null;

                    routeIncomingEndPointStatusMessage(EndPointStatus.Negotiating, threadSharedState.latestErrorMessage, threadSharedState.localIPAddress, threadSharedState.localMacAddress);

                    // A new secret key and client random are generated per connection. Only the
                    // encrypted key and the random go in the hello.
                    threadSharedState.secretKey = Extensions.generateEncryptionBytes(16, false);
                    threadSharedState.clientRandom = Extensions.generateEncryptionBytes(Constants.EncryptionRandomLength, false);

                    Messages.ClientHelloMessage3 helloMessage = new Messages.ClientHelloMessage3();
                    helloMessage.protocolVersion = Constants.ProtocolVersion;
                    helloMessage.hostName = configurationMessage.host;
                    helloMessage.clientType = configurationMessage.clientType;
                    helloMessage.clientVersion = configurationMessage.clientVersion;
                    helloMessage.encryptedSecretKey = ByteArraySegment.tryCreateInstance(
                            Extensions.encryptAsymmetric(configurationMessage.encryptionKey.toArray(), threadSharedState.secretKey));
                    helloMessage.random = ByteArraySegment.tryCreateInstance(threadSharedState.clientRandom);
                    helloMessage.routerOverriddenNetworkAddress = ByteArraySegment.createInstance(Constants.NetworkAddressMaxByteLength);
                    helloMessage.clientMachineCookie = ByteArraySegment.tryCreateInstance(Extensions.getMachineSpecificBytes());

                    synchronized (syncLock) {
                        // Messages left over from a previous connection are discarded, so the
                        // hello is the first message on every new socket.
                        getOutgoingQueue().clear();
                        getOutgoingQueue().add(helloMessage);
                    }

                    do {
                        Object message = null;
                        synchronized (syncLock) {
                            if (threadSharedState.threadStatus == 2 || // incoming thread complete
                                    getOutgoingQueue().size() == 0 && isStopping()) // no outgoing messages and stopping
                                break;
                            if (getOutgoingQueue().size() != 0) // outgoing message is available
                                message = getOutgoingQueue().remove();
                            else { // retrieve ping message or sleep until it is needed
                                // The incoming thread is started only once the queue first drains,
                                // which is after the hello has been passed to the writer.
                                if (threadSharedState.threadStatus == 0) { // start incoming thread on first send
                                    threadSharedState.threadStatus = 1;
                                    incomingThread.start();
                                } else {
                                    long currentMillisecondCount = System.currentTimeMillis();
                                    // pingMillisecondCount holds a deadline. A positive value
                                    // means a ping is due then. A negative value means a ping is
                                    // outstanding and its reply is due by the absolute value.
                                    if (currentMillisecondCount > Math.abs(threadSharedState.pingMillisecondCount)) {
                                        // The previous ping got no reply before its deadline, so
                                        // this connection is abandoned.
                                        if (threadSharedState.pingMillisecondCount < 0)
                                            break;
                                        // Negating marks the ping as outstanding; any received
                                        // message makes it positive again.
                                        threadSharedState.pingMillisecondCount = -(currentMillisecondCount + threadSharedState.pingIntervalMilliseconds);
                                        message = new Messages.PingMessage();
                                    } else {
                                        // Sleeps until the flush deadline or the ping deadline,
                                        // whichever is earlier. enqueueOutgoingMessage and the
                                        // incoming thread's exit both notify syncLock and end the
                                        // wait early.
                                        Extensions.waitQuietlyIfPositive(syncLock, Math.min(flushAtMillisecondCount, Math.abs(threadSharedState.pingMillisecondCount)) - currentMillisecondCount);
                                    }
                                }
                            }
                        }
                        assertNetworkConnectionValidity(threadSharedState.networkConnection, threadSharedState.pingIntervalMilliseconds, threadSharedState.pingMillisecondCount);
                        // Before the handshake completes, only HandshakeMessage instances are
                        // written. Any other message dequeued during that time is dropped.
                        if (threadSharedState.isHandshakeComplete ? message != null : message instanceof Messages.HandshakeMessage)
                            sendMessage(threadSharedState.networkConnection.writer, message);

                        int unflushedByteCount = threadSharedState.networkConnection.writeStream.getUnflushedByteCount();
                        // Writes are coalesced. The stream is flushed once 1000 bytes are pending,
                        // or about 10 ms after the first unflushed write, with 2 ms of slack so
                        // the wait above does not undershoot.
                        if (unflushedByteCount == 0) // nothing to flush
                            flushAtMillisecondCount = Long.MAX_VALUE;
                        else if (unflushedByteCount < Constants.ClientFlushByteSizeThreshold && (flushAtMillisecondCount == Long.MAX_VALUE || System.currentTimeMillis() < flushAtMillisecondCount - Constants.ClientFlushDelayThresholdMilliseconds)) { // delay flushing small amounts so upcoming messages are batched
                            if (flushAtMillisecondCount == Long.MAX_VALUE)
                                flushAtMillisecondCount = System.currentTimeMillis() + Constants.ClientFlushDelayMilliseconds;
                        } else {
                            threadSharedState.networkConnection.writeStream.flush();
                            flushAtMillisecondCount = Long.MAX_VALUE;
                        }
                    } while (true);
                    if (flushAtMillisecondCount != 0 &&
                            threadSharedState.threadStatus != 2) // incoming thread is still running, so flush pending data
                        threadSharedState.networkConnection.writeStream.flush();
                } catch (java.lang.Throwable throwable) {
                    // An unreachable network lowers the retry backoff cap to 30000 ms.
                    if (throwable instanceof SocketException && throwable.getMessage().contains("Network is unreachable"))
                        threadSharedState.isNetworkUnreachable = true;
                    threadSharedState.latestErrorMessage = throwable.getMessage();
                    routeIncomingEndPointStatusMessage(EndPointStatus.EncounteredError, threadSharedState.latestErrorMessage, threadSharedState.localIPAddress, threadSharedState.localMacAddress);
                } finally {
                    Extensions.closeQuietly(threadSharedState.networkConnection);
                    // Closing the connection above unblocks the incoming thread's read, so this
                    // join can return.
                    if (incomingThread.getState() != Thread.State.TERMINATED)
                        incomingThread.join();
                }

                // History is kept newest first, which both interval calculations rely on, and is
                // trimmed to 100 entries.
                latestConnections.addFirst(new Connection(waitMilliseconds, startMillisecondCount, !threadSharedState.isNetworkUnreachable, threadSharedState.clientRandom != null, threadSharedState.isHandshakeComplete));
                while (latestConnections.size() > Constants.MaxTrackConnectionCount)
                    latestConnections.removeLast();
            }
        }

        private void runIncomingThread(final ThreadSharedState threadSharedState) {
            try {
                do {
                    threadSharedState.networkConnection.readStream.skipAvailableUntilNonZero();
                    // Until the handshake completes, the deserializer must reject anything that is
                    // not a HandshakeMessage.
                    Class requiredBaseMessageType = threadSharedState.isHandshakeComplete ? null : Messages.HandshakeMessage.class;
                    Object message = null;
                    do {
                        assertNetworkConnectionValidity(threadSharedState.networkConnection, threadSharedState.pingIntervalMilliseconds, threadSharedState.pingMillisecondCount);
                        try {
                            message = receiveMessage(threadSharedState.networkConnection.reader, requiredBaseMessageType);
                            break;
                        } catch (SocketTimeoutException ignored) {
                        }
                    } while (true);
                    // Any received message counts as proof of life and pushes the next ping one
                    // interval ahead.
                    threadSharedState.pingMillisecondCount = System.currentTimeMillis() + threadSharedState.pingIntervalMilliseconds;
                    if (message instanceof Messages.ServerHelloMessage) {
                        // Session keys come from the client secret, the client random and the
                        // server random. Reading uses the server-write key and writing uses the
                        // client-write key.
                        KeySet keys = Extensions.deriveKeys(threadSharedState.secretKey, threadSharedState.clientRandom, ((Messages.ServerHelloMessage) message).random.copyBytes());
                        // Both streams switch to the secure channel before InitiateSession is
                        // queued, so that message goes out encrypted.
                        threadSharedState.networkConnection.readStream.startSecureChannel(keys.serverWriteKey, keys.serverWriteInitializationVector);
                        threadSharedState.networkConnection.writeStream.startSecureChannel(keys.clientWriteKey, keys.clientWriteInitializationVector);
                        threadSharedState.isHandshakeComplete = true;
                        Object initiateSessionMessage = createInitiateSessionMessage();
                        enqueueOutgoingMessage(initiateSessionMessage);
                    } else if (message instanceof Messages.SessionInfoMessage) {
                        Messages.SessionInfoMessage sessionInfoMessage = Extensions.as(message, Messages.SessionInfoMessage.class);
                        EndPointStatus newEndPointStatus = getInSessionEndPointStatus(sessionInfoMessage.connections, sessionInfoMessage.currentConnectionID);
                        routeIncomingEndPointStatusMessage(newEndPointStatus, threadSharedState.latestErrorMessage, threadSharedState.localIPAddress, threadSharedState.localMacAddress, sessionInfoMessage);
                    } else if (message instanceof Messages.SessionWaitingMessage) {
                        // SessionAlreadyConnectedMessage is only tested inside this branch, so it
                        // is reached only as a kind of SessionWaitingMessage.
                        routeIncomingEndPointStatusMessage((message instanceof Messages.SessionAlreadyConnectedMessage) ? EndPointStatus.SleepingForFreeSlot : EndPointStatus.SleepingForFreeLicense, threadSharedState.latestErrorMessage, threadSharedState.localIPAddress, threadSharedState.localMacAddress);
                        // On a waiting reply, the initiate request is resent after 30 seconds
                        // unless the manager is stopping. This thread reads nothing during the
                        // wait.
                        long waitUntilMillisecondCount = System.currentTimeMillis() + 30000;
                        do {
                            if (isStopping())
                                break;
                            long delay = waitUntilMillisecondCount - System.currentTimeMillis();
                            if (delay <= 0) {
                                // After 30 s the session request is retried on the same
                                // connection. The waiting message itself is still routed below.
                                routeIncomingEndPointStatusMessage(EndPointStatus.Negotiating, threadSharedState.latestErrorMessage, threadSharedState.localIPAddress, threadSharedState.localMacAddress);
                                Object initiateSessionMessage = createInitiateSessionMessage();
                                enqueueOutgoingMessage(initiateSessionMessage);
                                break;
                            }
                            waitUnlessSignaled(delay);
                        } while (true);
                    } else if (message instanceof Messages.SessionKeyInvalidMessage) {
                        // The failure is reported as an error and ends this connection; the outer
                        // loop then retries.
                        throw new SecurityException("Public key mismatch");
                    }
                    // Every message, including those handled above, is still passed on to the
                    // router.
                    routeIncomingMessage(message);
                } while (true);
            } catch (Throwable throwable) {
                Constants.ExceptionTraceSource.traceException(throwable);
                routeIncomingEndPointStatusMessage(EndPointStatus.EncounteredError, throwable.getMessage(), threadSharedState.localIPAddress, threadSharedState.localMacAddress);
            } finally {
                // Setting status 2 under syncLock and notifying is what lets the writer loop leave
                // and the connection attempt end.
                synchronized (syncLock) {
                    Extensions.closeQuietly(threadSharedState.networkConnection);
                    threadSharedState.threadStatus = 2;
                    syncLock.notifyAll();
                }
            }
        }

        private Messages.InitiateSessionMessage createInitiateSessionMessage() throws GeneralSecurityException {
            Messages.LogonSessionInfo2[] logonSessions = null;
            // Logon sessions are only gathered for guest processes with a supplier.
            if (configurationMessage.processType == ProcessType.Guest && guestConfigurationSupplier != null)
                logonSessions = guestConfigurationSupplier.get().logonSessions;
            // An Access-session guest creates its session, using a machine-based ID when none was
            // given or the ID is the empty UUID. Every other case connects to an existing session.
            if (configurationMessage.sessionType == SessionType.Access && configurationMessage.processType == ProcessType.Guest) {
                UUID sessionID = (configurationMessage.sessionID == null || configurationMessage.sessionID.equals(Constants.EmptyUUID)) ?
                        Extensions.getMachineBasedSessionID() : configurationMessage.sessionID;
                return new Messages.CreateSessionMessage(sessionID, configurationMessage.processType, configurationMessage.nameCallbackFormat, configurationMessage.customPropertyValueCallbackFormats, logonSessions);
            } else {
                // A missing access token is sent as an empty segment rather than null.
                ByteArraySegment accessToken = (configurationMessage.accessToken == null) ? ByteArraySegment.createInstance(0) : configurationMessage.accessToken;
                return new Messages.ConnectSessionMessage(configurationMessage.sessionID, configurationMessage.processType, accessToken, configurationMessage.participantName, configurationMessage.logonSessionID, logonSessions);
            }
        }
    }

    private static abstract class StreamEndPointManager extends EndPointManager {

        private InputStream inputStream;
        private OutputStream outputStream;
        private boolean didIncomingThreadComplete;

        public StreamEndPointManager(Tuple.TuplePair<? extends InputStream, ? extends OutputStream> streams) {
            inputStream = streams.getItem1();
            outputStream = streams.getItem2();
        }

        protected StreamEndPointManager() throws Exception {
            Tuple.TuplePair<InputStream, OutputStream> connectionStreams = getConnectionStreams();
            inputStream = connectionStreams.getItem1();
            outputStream = connectionStreams.getItem2();
        }

        @Override
        protected void run() throws Throwable {
            DataOutput writer = new DataOutputStream(outputStream);

            Extensions.createThread(new Runnable() {
                public void run() {
                    runIncomingThread();
                }
            }, "EndPointManagerIncoming", Thread.NORM_PRIORITY).start();

            try {
                do {
                    Object message = null;
                    synchronized (syncLock) {
                        // The queue is drained before stopping is honoured, so messages enqueued
                        // before stop are still written.
                        if (didIncomingThreadComplete || getOutgoingQueue().isEmpty() && isStopping())
                            break;
                        if (!getOutgoingQueue().isEmpty())
                            message = getOutgoingQueue().remove();
                        else
                            // No timeout. The loop relies on notifyAll, as sent by
                            // enqueueOutgoingMessage.
                            syncLock.wait();
                    }
                    if (message == null)
                        continue;
                    sendMessage(writer, message);
                    // Each message is flushed immediately; this stream variant does no batching.
                    outputStream.flush();
                } while (true);
            } finally {
                // Closing the input stream unblocks the reader, so the wait for its completion
                // below can end.
                Extensions.closeQuietly(outputStream);
                Extensions.closeQuietly(inputStream);
                synchronized (syncLock) {
                    while (!didIncomingThreadComplete)
                        syncLock.wait();
                }
            }
        }

        private void runIncomingThread() {
            DataInput reader = new DataInputStream(inputStream);
            try {
                do {
                    Object message = receiveMessage(reader, null);
                    routeIncomingMessage(message);
                } while (true);
            } catch (Exception e) {
                // End of stream is the normal way the peer closes, so it is not traced.
                if (!(e instanceof EOFException))
                    Constants.ExceptionTraceSource.traceException(e);
                synchronized (syncLock) {
                    Extensions.closeQuietly(inputStream);
                    syncLock.notifyAll();
                }
            } finally {
                synchronized (syncLock) {
                    // Set in finally so the writer's wait ends however the reader exits.
                    didIncomingThreadComplete = true;
                    syncLock.notifyAll();
                }
            }
        }

        protected abstract Tuple.TuplePair<InputStream, OutputStream> getConnectionStreams() throws Exception;
    }

    public static class ServiceBasedClientStreamEndPointManager extends StreamEndPointManager {

        public ServiceBasedClientStreamEndPointManager() throws Exception {
        }

        @Override
        protected Tuple.TuplePair<InputStream, OutputStream> getConnectionStreams() throws Exception {
            return OSToolkit.getInstance().connectToClientService();
        }
    }

}
