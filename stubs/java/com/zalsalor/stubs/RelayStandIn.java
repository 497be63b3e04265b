package com.zalsalor.stubs;

import com.zalsalor.ByteArraySegment;
import com.zalsalor.ClientLaunchParameters;
import com.zalsalor.Constants;
import com.zalsalor.Extensions;
import com.zalsalor.KeySet;
import com.zalsalor.MessageSerializer;
import com.zalsalor.Messages;
import com.zalsalor.NetworkConnection;
import com.zalsalor.ProcessType;
import com.zalsalor.SessionType;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;

/**
 * Stands in for the relay server, which cannot be had here: it takes the clients' connections on
 * a loopback port, does the handshake with its RSA key, joins guests and hosts in sessions, tells
 * each connection how its session stands (SessionInfoMessage) and passes the other messages from
 * guests to hosts and back.
 * <p>
 * It keeps no session store: a ConnectSessionMessage or CreateSessionMessage for an unknown id
 * opens that session. A host that waits for or was refused consent is not counted as present:
 * guests capture for it only once consent is given.
 * <p>
 * Run: {@code java -cp ... com.zalsalor.stubs.RelayStandIn --port 7555 --key relay-key.der
 * [--session UUID] [--consent] [--host-token BASE64] [--screen-codec N] [--alternate-screen-codec N]}
 */
public class RelayStandIn implements Closeable {
    private final RSAPrivateCrtKey privateKey;
    private final int screenCodecID, alternateScreenCodecID;
    private final boolean consentRequired;
    private final ByteArraySegment hostAccessToken;
    private final Map<UUID, List<Connection>> sessions = new HashMap<UUID, List<Connection>>();
    private final List<Connection> connections = new ArrayList<Connection>();
    private ServerSocket serverSocket;

    public RelayStandIn(RSAPrivateCrtKey privateKey, int screenCodecID, int alternateScreenCodecID, boolean consentRequired, ByteArraySegment hostAccessToken) {
        this.privateKey = privateKey;
        this.screenCodecID = screenCodecID;
        this.alternateScreenCodecID = alternateScreenCodecID;
        this.consentRequired = consentRequired;
        this.hostAccessToken = hostAccessToken;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--"))
                throw new IllegalArgumentException("Unexpected argument " + args[i]);
            options.put(args[i].substring(2), args[i].equals("--consent") ? "true" : args[++i]);
        }
        RelayStandIn relay = new RelayStandIn(loadOrCreateKey(new File(options.getOrDefault("key", "relay-key.der"))),
                Integer.parseInt(options.getOrDefault("screen-codec", "8")),
                Integer.parseInt(options.getOrDefault("alternate-screen-codec", "0")),
                options.containsKey("consent"),
                Extensions.convertFromBase64StringFlexible(options.get("host-token")));
        int port = relay.start(Integer.parseInt(options.getOrDefault("port", "0")));
        UUID sessionID = options.containsKey("session") ? UUID.fromString(options.get("session")) : UUID.randomUUID();
        System.out.println("Relay stand-in listening on 127.0.0.1:" + port);
        System.out.println("k=" + encodeBase64Url(relay.getEncryptionKey()));
        System.out.println("Guest: CLIENT_LAUNCH_PARAMETERS='" + relay.createLaunchParameters(port, sessionID, ProcessType.Guest, "Guest", null).toQueryString().substring(1) + "'");
        System.out.println("Host:  CLIENT_LAUNCH_PARAMETERS='" + relay.createLaunchParameters(port, sessionID, ProcessType.Host, "Host", relay.hostAccessToken).toQueryString().substring(1) + "'");
        Thread.currentThread().join(); // runs until stopped
    }

    private static String encodeBase64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Loads the private key (PKCS#8) from the file, or makes a 2048-bit key and saves it there.
     */
    public static RSAPrivateCrtKey loadOrCreateKey(File file) throws IOException, GeneralSecurityException {
        if (!file.exists()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            Files.write(file.toPath(), generator.generateKeyPair().getPrivate().getEncoded());
        }
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
    }

    /**
     * The public key as the launch parameter k carries it (the form Extensions.encryptAsymmetric
     * reads): 12 header bytes, the little-endian modulus bit length and public exponent, then the
     * modulus in little-endian byte order.
     */
    public byte[] getEncryptionKey() {
        int modulusBitLength = privateKey.getModulus().bitLength();
        byte[] signedModulus = privateKey.getModulus().toByteArray();
        byte[] modulus = Arrays.copyOfRange(signedModulus, signedModulus.length - modulusBitLength / Constants.ByteSizeBits, signedModulus.length);
        Extensions.reverseByteArray(modulus);
        return ByteBuffer.allocate(20 + modulus.length).order(ByteOrder.LITTLE_ENDIAN).position(12)
                .putInt(modulusBitLength).putInt(privateKey.getPublicExponent().intValueExact()).put(modulus).array();
    }

    public ClientLaunchParameters createLaunchParameters(int port, UUID sessionID, ProcessType processType, String participantName, ByteArraySegment accessToken) {
        ClientLaunchParameters parameters = new ClientLaunchParameters();
        parameters.sessionType = SessionType.Support;
        parameters.processType = processType;
        parameters.host = "127.0.0.1";
        parameters.port = port;
        parameters.sessionID = sessionID;
        parameters.encryptionKey = ByteArraySegment.tryCreateInstance(getEncryptionKey());
        parameters.accessToken = accessToken;
        parameters.participantName = participantName;
        return parameters;
    }

    /**
     * Listens on the loopback port (0: a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Connection connection = new Connection(new NetworkConnection(serverSocket.accept()));
                        synchronized (sessions) {
                            connections.add(connection);
                        }
                        new Thread(new Runnable() {
                            public void run() {
                                serve(connection);
                            }
                        }, "RelayConnection").start();
                    }
                } catch (IOException e) {
                    // the server socket was closed
                }
            }
        }, "RelayAccept");
        thread.setDaemon(true);
        thread.start();
        return serverSocket.getLocalPort();
    }

    public void close() {
        Extensions.closeQuietly(serverSocket);
        synchronized (sessions) {
            for (Connection connection : connections)
                connection.networkConnection.close();
        }
    }

    private class Connection {
        final NetworkConnection networkConnection;
        UUID sessionID, connectionID;
        ProcessType processType;
        String participantName;
        EnumSet<Messages.SessionConnectionInfoAttribute> consentAttributes = EnumSet.noneOf(Messages.SessionConnectionInfoAttribute.class);

        Connection(NetworkConnection networkConnection) {
            this.networkConnection = networkConnection;
        }

        boolean isAdmittedHost() {
            return processType == ProcessType.Host && consentAttributes.isEmpty();
        }

        /**
         * A connection that cannot be written to is closed; its own thread then ends it.
         */
        synchronized void send(Object message) {
            try {
                MessageSerializer.getInstance().serialize(networkConnection.writer, message);
                networkConnection.writeStream.flush();
            } catch (IOException e) {
                networkConnection.close();
            }
        }
    }

    private void serve(Connection connection) {
        NetworkConnection networkConnection = connection.networkConnection;
        try {
            networkConnection.initialize();
            // Only handshake messages count before the secure channel.
            Messages.ClientHelloMessage1 hello = (Messages.ClientHelloMessage1) MessageSerializer.getInstance().deserialize(networkConnection.reader, Messages.ClientHelloMessage1.class);
            byte[] secret;
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                secret = cipher.doFinal(hello.encryptedSecretKey.toArray());
            } catch (GeneralSecurityException e) {
                System.out.println("Refused a connection whose secret does not decrypt with this key");
                connection.send(new Messages.SessionKeyInvalidMessage());
                return;
            }
            Messages.ServerHelloMessage serverHello = new Messages.ServerHelloMessage();
            serverHello.random = ByteArraySegment.tryCreateInstance(Extensions.generateEncryptionBytes(Constants.EncryptionRandomLength, false));
            connection.send(serverHello);
            KeySet keys = Extensions.deriveKeys(secret, hello.random.toArray(), serverHello.random.toArray());
            networkConnection.readStream.startSecureChannel(keys.clientWriteKey, keys.clientWriteInitializationVector);
            synchronized (connection) {
                networkConnection.writeStream.startSecureChannel(keys.serverWriteKey, keys.serverWriteInitializationVector);
            }
            while (true) {
                networkConnection.readStream.skipAvailableUntilNonZero();
                if (!handle(connection, MessageSerializer.getInstance().deserialize(networkConnection.reader, null)))
                    return;
            }
        } catch (Exception e) {
            // the client left, or sent what the relay does not take
        } finally {
            networkConnection.close();
            synchronized (sessions) {
                connections.remove(connection);
                List<Connection> session = sessions.get(connection.sessionID);
                if (session != null && session.remove(connection)) {
                    System.out.println(connection.processType + " " + connection.participantName + " left session " + connection.sessionID);
                    sendSessionInfo(session);
                }
            }
        }
    }

    /**
     * Returns false when the connection is to end.
     */
    private boolean handle(Connection connection, Object message) {
        if (message instanceof Messages.PingMessage) {
            connection.send(message);
            return true;
        }
        List<Connection> session;
        synchronized (sessions) {
            if (connection.sessionID == null && message instanceof Messages.InitiateSessionMessage) {
                Messages.InitiateSessionMessage initiateMessage = (Messages.InitiateSessionMessage) message;
                if (initiateMessage.processType == ProcessType.Host && hostAccessToken != null &&
                        !(message instanceof Messages.ConnectSessionMessageOld1 && ByteArraySegment.contentEquals(hostAccessToken, ((Messages.ConnectSessionMessageOld1) message).accessToken))) {
                    System.out.println("Refused a host with a wrong access token");
                    connection.send(new Messages.SessionAccessTokenInvalidMessage());
                    return false;
                }
                connection.sessionID = initiateMessage.sessionID;
                connection.processType = initiateMessage.processType;
                connection.connectionID = UUID.randomUUID();
                if (message instanceof Messages.ConnectSessionMessageOld2)
                    connection.participantName = ((Messages.ConnectSessionMessageOld2) message).participantName;
                if (consentRequired && connection.processType == ProcessType.Host)
                    connection.consentAttributes.add(Messages.SessionConnectionInfoAttribute.NEEDS_CONSENT);
                session = sessions.get(connection.sessionID);
                if (session == null) {
                    session = new ArrayList<Connection>();
                    sessions.put(connection.sessionID, session);
                }
                session.add(connection);
                System.out.println(connection.processType + " " + connection.participantName + " joined session " + connection.sessionID);
                sendSessionInfo(session);
                return true;
            }
            session = sessions.get(connection.sessionID);
            if (session == null)
                return true;
            if (message instanceof Messages.ConsentResponseMessage && connection.processType == ProcessType.Guest) {
                Messages.ConsentResponseMessage response = (Messages.ConsentResponseMessage) message;
                for (Connection other : session) {
                    if (other.connectionID.equals(response.connectionID) && other.consentAttributes.remove(Messages.SessionConnectionInfoAttribute.NEEDS_CONSENT)) {
                        if (!Boolean.TRUE.equals(response.consentOrRefuse))
                            other.consentAttributes.add(Messages.SessionConnectionInfoAttribute.REFUSED_CONSENT);
                        sendSessionInfo(session);
                    }
                }
                return true;
            }
            if (connection.processType == ProcessType.Host && !connection.isAdmittedHost())
                return true;
            session = new ArrayList<Connection>(session);
        }
        for (Connection other : session) {
            if (connection.processType == ProcessType.Guest ? other.isAdmittedHost() : other.processType == ProcessType.Guest)
                other.send(message);
        }
        return true;
    }

    /**
     * Tells each connection of the session how the session stands; called holding the sessions lock.
     */
    private void sendSessionInfo(List<Connection> session) {
        boolean isHostPresent = false;
        for (Connection connection : session)
            isHostPresent |= connection.isAdmittedHost();
        Messages.SessionConnectionInfo[] connectionInfos = new Messages.SessionConnectionInfo[session.size()];
        for (int i = 0; i < connectionInfos.length; i++) {
            Connection connection = session.get(i);
            Messages.SessionConnectionInfo info = connectionInfos[i] = new Messages.SessionConnectionInfo();
            info.connectionID = connection.connectionID;
            info.processType = connection.processType;
            info.participantName = connection.participantName;
            info.attributes = EnumSet.copyOf(connection.consentAttributes);
            if (isHostPresent && connection.processType == ProcessType.Guest)
                info.attributes.addAll(EnumSet.of(Messages.SessionConnectionInfoAttribute.CAPTURE_SCREEN, Messages.SessionConnectionInfoAttribute.CAPTURE_MICROPHONE_SOUND));
            if (connection.isAdmittedHost())
                info.attributes.addAll(EnumSet.of(Messages.SessionConnectionInfoAttribute.RENDER_SCREEN, Messages.SessionConnectionInfoAttribute.RENDER_SOUND));
        }
        for (Connection connection : session) {
            Messages.SessionInfoMessage message = new Messages.SessionInfoMessage();
            message.currentConnectionID = connection.connectionID;
            message.connections = connectionInfos;
            message.screenCodecID = screenCodecID;
            message.alternateScreenCodecID = alternateScreenCodecID;
            if (consentRequired)
                message.attributes.add(Messages.SessionInfoAttribute.CONSENT_REQUIRED);
            connection.send(message);
        }
    }
}
