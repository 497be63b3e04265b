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
        // Stopped is routed before the base class finishes stopping.
        routeIncomingStatusMessage(EndPointStatus.Stopped);
        super.onStopped(wasUnexpected);
    }

    /**
     * Only calls signal(). No interval field is changed here.
     */
    public void resetRetryInterval() { signal(); }

    /**
     * Only one router may ever be attached. Messages queued before it arrived are handed over in
     * arrival order, under the lock, before any newer message can bypass them.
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

    protected void routeIncomingStatusMessage(EndPointStatus status) {
        routeIncomingMessage(new Messages.EndPointStatusMessage(status, new Date()));
    }

    /**
     * The first check runs without the lock. The second check runs under the same lock that
     * attachMessageRouter drains with, so no message can be queued after the drain and then
     * stranded.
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
            // Wakes a writer loop waiting on syncLock.
            syncLock.notifyAll();
        }
    }

    public int getOutgoingQueueDepth() { return getOutgoingQueue().size(); }

    protected Object receiveMessage(DataInput reader, Class<?> requireBaseClass) throws IOException {
        Object message = MessageSerializer.getInstance().deserialize(reader, requireBaseClass);
        traceSource.traceMessage("<<<--- Deserialized message %s", message);
        receivedMessageCount++;
        return message;
    }

    protected void sendMessage(DataOutput writer, Object message) throws IOException {
        MessageSerializer.getInstance().serialize(writer, message);
        traceSource.traceMessage("--->>> Serialized message %s", message);
        sentMessageCount++;
    }

    public static class SocketEndPointManager extends EndPointManager {
        private Messages.EndPointConfigurationMessage configurationMessage = new Messages.EndPointConfigurationMessage();

        public SocketEndPointManager(ClientLaunchParameters clientLaunchParameters, Messages.Version clientVersion, Messages.ClientType clientType) {
            // Host and encryption key are required. The other launch values may be null.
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

            if (clientLaunchParameters.customPropertyValueCallbackFormats != null) {
                configurationMessage.customPropertyValueCallbackFormats = new String[clientLaunchParameters.customPropertyValueCallbackFormats.length];
                for (int i = 0; i < clientLaunchParameters.customPropertyValueCallbackFormats.length; i++)
                    configurationMessage.customPropertyValueCallbackFormats[i] = processString(clientLaunchParameters.processType, clientLaunchParameters.customPropertyValueCallbackFormats[i]);
            }
        }

        /**
         * Only guests expand environment variables, and for them null becomes "". Other process
         * types get the value unchanged, null included.
         */
        private String processString(ProcessType processType, String s) {
            return processType != ProcessType.Guest ? s :
                    Extensions.expandEnvironmentVariables(s == null ? "" : s);
        }

        @Override
        protected void onStarted() {
            super.onStarted();
            // The configuration is the first message routed for this manager.
            routeIncomingMessage(configurationMessage);
        }

        private static class ThreadSharedState {
            public NetworkConnection networkConnection;
            public byte[] secretKey;
            public byte[] clientRandom;
            public boolean allowNonHandshakeMessages;
            public long pingTickCount;
            public boolean isWaitingForPingResponse;
        }

        @Override
        public void run() throws Throwable {
            boolean useProxy = false;
            long currentRetryIntervalMilliseconds = 0;
            while (!isStopping()) {
                // Fresh state per attempt, so keys and ping timing from a previous connection
                // never carry over.
                final ThreadSharedState threadSharedState = new ThreadSharedState();
                boolean startedIncomingThread = false;
                long startedTickCount = System.currentTimeMillis();
                long flushAtTickCount = Long.MAX_VALUE;
                Socket socket;
                try {
                    // The socket itself is told not to use a proxy because proxying is chosen per
                    // attempt in Extensions.connect. Older runtimes without this constructor fall
                    // back to the plain one.
                    socket = new Socket(Proxy.NO_PROXY);
                }
                catch (NoSuchMethodError e) {
                    socket = new Socket();
                }
                threadSharedState.networkConnection = new NetworkConnection(socket);
                final Thread incomingThread = Extensions.createThread(
                        new Runnable() {
                            public void run() {
                                runIncomingThread(threadSharedState);
                            }
                        },
                        "EndPointManagerIncoming",
                        5);
                try {
                    routeIncomingStatusMessage(EndPointStatus.Connecting);
                    try {
                        threadSharedState.networkConnection.socket.setTcpNoDelay(true);
                        threadSharedState.networkConnection.socket.setKeepAlive(true);
                    }
                    catch (Exception e) {}
                    threadSharedState.pingTickCount = System.currentTimeMillis() + 60000L;
                    threadSharedState.isWaitingForPingResponse = false;

                    // alternate between direct and proxied connection attempts
                    ProxySelector proxySelector = null;
                    // The flag flips on every attempt and starts false, so the first attempt goes
                    // through the default ProxySelector, the second connects directly, and so on.
                    if (useProxy = !useProxy)
                        proxySelector = ProxySelector.getDefault();
                    InetSocketAddress endPoint = new InetSocketAddress(configurationMessage.host, configurationMessage.port);
                    Extensions.connect(threadSharedState.networkConnection.socket, endPoint, proxySelector);

                    threadSharedState.networkConnection.initialize();

                    routeIncomingMessage(new Messages.LocalAddressMessage(new ByteArraySegment(threadSharedState.networkConnection.socket.getLocalAddress().getAddress())));
                    routeIncomingStatusMessage(EndPointStatus.Negotiating);

                    // A 16-byte secret and a 32-byte client random. The secret goes to the server
                    // encrypted with the configured key. Both are later combined with the server's
                    // random to derive the channel keys.
                    threadSharedState.secretKey = Extensions.generateEncryptionBytes(16, false);
                    threadSharedState.clientRandom = Extensions.generateEncryptionBytes(32, false);

                    Messages.ClientHelloMessage2 helloMessage = new Messages.ClientHelloMessage2();
                    helloMessage.hostName = configurationMessage.host;
                    helloMessage.clientType = configurationMessage.clientType;
                    helloMessage.clientVersion = configurationMessage.clientVersion;
                    helloMessage.encryptedSecretKey = new ByteArraySegment(Extensions.encryptAsymmetric(configurationMessage.encryptionKey.toArray(), threadSharedState.secretKey));
                    helloMessage.random = new ByteArraySegment(threadSharedState.clientRandom);
                    helloMessage.routerOverriddenNetworkAddress = new ByteArraySegment(16);
                    helloMessage.clientMachineCookie = new ByteArraySegment(Extensions.getMachineSpecificBytes());

                    synchronized (syncLock) {
                        // Messages left over from a previous connection are dropped. The hello
                        // must be the first thing sent.
                        getOutgoingQueue().clear();
                        getOutgoingQueue().add(helloMessage);
                    }

                    while (true) {
                        Object message = null;
                        synchronized (syncLock) {
                            // The incoming thread closes the connection under syncLock and
                            // notifies on failure, so this check ends the writer loop promptly.
                            if (threadSharedState.networkConnection.isDisposed) break;
                            if (getOutgoingQueue().size() != 0) {
                                message = getOutgoingQueue().remove();
                            }
                            else if (isStopping())
                                break;
                            else if (!startedIncomingThread) {
                                startedIncomingThread = true;
                                incomingThread.start();
                            }
                            else {
                                long currentTickCount = System.currentTimeMillis();
                                // Every received message pushes pingTickCount 60 s ahead. After 60
                                // s of silence a ping is sent. If another 60 s pass with nothing
                                // received, the loop ends and the connection is rebuilt.
                                if (currentTickCount > threadSharedState.pingTickCount) {
                                    if (threadSharedState.isWaitingForPingResponse)
                                        break;
                                    message = new Messages.PingMessage();
                                    threadSharedState.pingTickCount = currentTickCount + 60000L;
                                    threadSharedState.isWaitingForPingResponse = true;
                                }
                                else {
                                    // Sleeps until the earlier of the flush deadline and the ping
                                    // deadline. enqueueOutgoingMessage wakes it sooner through
                                    // notifyAll.
                                    long waitMilliseconds = Math.min(flushAtTickCount, threadSharedState.pingTickCount) - currentTickCount;
                                    Extensions.waitQuietlyIfPositive(syncLock, waitMilliseconds);
                                }
                            }
                        }

                        // Until ServerHelloMessage has been handled, only HandshakeMessage
                        // instances are written. Any other message dequeued in that window is
                        // discarded, not re-queued.
                        if (threadSharedState.allowNonHandshakeMessages ? message != null : message instanceof Messages.HandshakeMessage)
                            sendMessage(threadSharedState.networkConnection.writer, message);

                        int unflushedByteCount = threadSharedState.networkConnection.writeStream.getUnflushedByteCount();

                        // small writes are batched briefly before flushing
                        if (unflushedByteCount == 0)
                            flushAtTickCount = Long.MAX_VALUE;
                        else if (unflushedByteCount < 1000 && (flushAtTickCount == Long.MAX_VALUE || System.currentTimeMillis() < flushAtTickCount - 2)) {
                            if (flushAtTickCount == Long.MAX_VALUE)
                                flushAtTickCount = System.currentTimeMillis() + 10;
                        }
                        else {
                            threadSharedState.networkConnection.writeStream.flush();
                            flushAtTickCount = Long.MAX_VALUE;
                        }
                    }

                    if (flushAtTickCount != 0 && !threadSharedState.networkConnection.isDisposed)
                        threadSharedState.networkConnection.writeStream.flush();
                }
                catch (Throwable ex) {
                    Constants.ExceptionTraceSource.traceException(ex);
                    routeIncomingMessage(new Messages.ErrorMessageMessage(ex.getMessage()));
                }
                finally {
                    // Closing first makes the incoming thread's blocking read fail, so the join
                    // below can return.
                    Extensions.closeQuietly(threadSharedState.networkConnection);
                    if (incomingThread.getState() != Thread.State.TERMINATED)
                        incomingThread.join();
                }

                // An attempt that lived over 30 s retries at once. Otherwise the interval grows by
                // 1.5x, clamped to 2 s–30 min: 0→2000→3000→4500 ms. The wait is measured from the
                // attempt's start, so time spent connecting counts toward it.
                if (System.currentTimeMillis() - startedTickCount > 30000L)
                    currentRetryIntervalMilliseconds = 0;
                else
                    currentRetryIntervalMilliseconds = Extensions.getBoundedValue(2000L, (int)(1.5f * currentRetryIntervalMilliseconds), 1800000L);

                if (!isStopping() && currentRetryIntervalMilliseconds != 0) {
                    routeIncomingStatusMessage(EndPointStatus.SleepingForRetry);
                    waitUnlessStoppingUntil(startedTickCount + currentRetryIntervalMilliseconds);
                }
            }
        }

        private void runIncomingThread(final ThreadSharedState threadSharedState) {
            try {
                while (true) {
                    threadSharedState.networkConnection.readStream.skipAvailableUntilNonZero();

                    Object message = receiveMessage(threadSharedState.networkConnection.reader, null);

                    // Any message, not only a ping reply, counts as proof the connection is alive.
                    threadSharedState.pingTickCount = System.currentTimeMillis() + 60000L;
                    threadSharedState.isWaitingForPingResponse = false;

                    if (message instanceof Messages.ServerHelloMessage) {
                        KeySet keys = Extensions.deriveKeys(threadSharedState.secretKey, threadSharedState.clientRandom, ((Messages.ServerHelloMessage)message).random.copyBytes());
                        // The read side uses the server-write keys and the write side the
                        // client-write keys. From here on both directions are encrypted.
                        threadSharedState.networkConnection.readStream.startSecureChannel(keys.serverWriteKey, keys.serverWriteInitializationVector);
                        threadSharedState.networkConnection.writeStream.startSecureChannel(keys.clientWriteKey, keys.clientWriteInitializationVector);

                        Messages.InitiateSessionMessage initiateSessionMessage = createInitiateSessionMessage();
                        enqueueOutgoingMessage(initiateSessionMessage);
                        threadSharedState.allowNonHandshakeMessages = true;
                    }
                    else if (message instanceof Messages.SessionInfoMessage) {
                        EndPointStatus newEndPointStatus = getInSessionEndPointStatus(((Messages.SessionInfoMessage)message).connections, ((Messages.SessionInfoMessage)message).currentConnectionID);
                        routeIncomingMessage(new Messages.ErrorMessageMessage(null));
                        routeIncomingStatusMessage(newEndPointStatus);
                    }
                    else if (message instanceof Messages.SessionWaitingMessage) {
                        routeIncomingMessage(new Messages.ErrorMessageMessage(null));
                        // SessionAlreadyConnectedMessage is only tested inside this branch, so it
                        // is reached only as a kind of SessionWaitingMessage.
                        routeIncomingStatusMessage(message instanceof Messages.SessionAlreadyConnectedMessage ? EndPointStatus.SleepingForFreeSlot : EndPointStatus.SleepingForFreeLicense);

                        // Blocks this reader thread for up to 30 s, then asks for the session
                        // again. If stopping, it leaves without re-sending.
                        long waitUntilTickCount = System.currentTimeMillis() + 30000L;
                        while (true) {
                            if (isStopping())
                                break;
                            long delay = waitUntilTickCount - System.currentTimeMillis();
                            if (delay <= 0) {
                                routeIncomingStatusMessage(EndPointStatus.Negotiating);
                                Messages.InitiateSessionMessage initiateSessionMessage = createInitiateSessionMessage();
                                enqueueOutgoingMessage(initiateSessionMessage);
                                break;
                            }
                            waitUnlessSignaled(delay);
                        }
                    }
                    else if (message instanceof Messages.SessionKeyInvalidMessage)
                        throw new SecurityException("Public key mismatch");
                    else if (message instanceof Messages.SessionInvalidMessage)
                        signalStopping();

                    // Every message, including those handled above, is still passed on to the
                    // router.
                    routeIncomingMessage(message);
                }
            }
            catch (Throwable ex) {
                // Closing under syncLock and notifying wakes the writer loop so it sees isDisposed
                // and ends the attempt.
                synchronized (syncLock) {
                    Extensions.closeQuietly(threadSharedState.networkConnection);
                    syncLock.notifyAll();
                }
                Constants.ExceptionTraceSource.traceException(ex);
                routeIncomingMessage(new Messages.ErrorMessageMessage(ex.getMessage()));
            }
        }

        /**
         * A guest in an Access session creates the session. It uses a machine-based ID when no
         * session ID, or the empty UUID, was given. Everything else connects to an existing
         * session, with an empty token when none is set.
         */
        private Messages.InitiateSessionMessage createInitiateSessionMessage() throws GeneralSecurityException {
            return configurationMessage.sessionType == SessionType.Access && configurationMessage.processType == ProcessType.Guest ?
                    new Messages.CreateSessionMessage5(
                            configurationMessage.sessionID != null && !configurationMessage.sessionID.equals(Constants.EmptyUUID) ?
                                    configurationMessage.sessionID :
                                    Extensions.getMachineBasedSessionID(),
                            configurationMessage.processType,
                            configurationMessage.nameCallbackFormat,
                            configurationMessage.customPropertyValueCallbackFormats) :
                    new Messages.ConnectSessionMessage5(
                            configurationMessage.sessionID,
                            configurationMessage.processType,
                            configurationMessage.accessToken == null ? new ByteArraySegment(0) : configurationMessage.accessToken,
                            configurationMessage.participantName);
        }

        private EndPointStatus getInSessionEndPointStatus(Messages.SessionConnectionInfo[] sessionConnections, UUID currentConnectionID) {
            Messages.SessionConnectionInfo currentConnection = null;
            boolean anyHosts = false;
            boolean anyGuests = false;
            boolean anyCapturers = false;
            for (Messages.SessionConnectionInfo c : sessionConnections) {
                if (c.connectionID.equals(currentConnectionID))
                    currentConnection = c;
                anyHosts |= c.processType == ProcessType.Host;
                anyGuests |= c.processType == ProcessType.Guest;
                anyCapturers |= c.attributes.contains(Messages.SessionConnectionInfoAttribute.CAPTURE_SCREEN);
            }

            // Checks run in priority order. Any capturer among two or more connections, possibly
            // this one, means Connected before the per-connection checks.
            if (sessionConnections.length > 1 && anyCapturers)
                return EndPointStatus.Connected;

            if (currentConnection != null) {
                if (currentConnection.processType == ProcessType.Host && !anyGuests)
                    return EndPointStatus.WaitingForGuest;
                if (currentConnection.processType == ProcessType.Guest && !anyHosts)
                    return EndPointStatus.WaitingForHost;
                if (currentConnection.attributes.contains(Messages.SessionConnectionInfoAttribute.REFUSED_CONSENT))
                    return EndPointStatus.RefusedConsent;
                if (currentConnection.attributes.contains(Messages.SessionConnectionInfoAttribute.NEEDS_CONSENT))
                    return EndPointStatus.WaitingForConsent;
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
                    5);
            incomingThread.start();
            try {
                while (true) {
                    Object message = null;
                    synchronized (syncLock) {
                        // Queued messages are still sent after stopping begins. The loop ends only
                        // when the queue is empty.
                        if (!getOutgoingQueue().isEmpty())
                            message = getOutgoingQueue().remove();
                        else if (isStopping())
                            break;
                        else
                            syncLock.wait();
                    }

                    if (message != null) {
                        sendMessage(writer, message);
                        // Each message is flushed immediately. There is no batching on this path.
                        outputStream.flush();
                    }
                }
            }
            finally {
                incomingThread.join();
            }
        }

        private void runIncomingThread() {
            DataInput reader = new DataInputStream(inputStream);
            try {
                while (true)
                    routeIncomingMessage(receiveMessage(reader, null));
            }
            catch (EOFException e) {}
            catch (Exception e) {
                Constants.ExceptionTraceSource.traceException(e);
            }
            // Any end of input, clean or failed, stops the manager.
            signalStopping();
        }

        @Override
        protected void onStopped(boolean wasUnexpected) {
            Extensions.closeQuietly(outputStream);
            Extensions.closeQuietly(inputStream);
            super.onStopped(wasUnexpected);
        }
    }
}
