package com.zalsalor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Extensions class is a statically-linkable collection of utility methods.
 */
public final class Extensions {

    private Extensions() {
    }

    ////////////////
    // Assertions //
    ////////////////

    public static <T> T assertArgumentNonNull(T o) {
        if (o == null) {
            throw new IllegalArgumentException();
        }
        return o;
    }

    public static <T> T assertArgumentNonNull(T o, String description) {
        if (o == null) {
            throw new IllegalArgumentException("Argument must be specified: " + description);
        }
        return o;
    }

    public static String assertArgumentNonNullOrEmpty(String o, String description) {
        if (o == null || o.isEmpty()) {
            throw new IllegalArgumentException("Argument must be specified: " + description);
        }
        return o;
    }

    public static <T> T assertNonNull(T o) {
        if (o == null) {
            throw new IllegalStateException();
        }
        return o;
    }

    public static <T> T assertNull(T o) {
        if (o != null) {
            throw new IllegalStateException();
        }
        return o;
    }

    public static void assertNativeResultZero(int result) {
        if (result != 0) {
            throw new IllegalStateException("Error from native call: " + result);
        }
    }

    public static void assertCoderResult(int actualResult, Coder.ProcessResult allowedResult1, Coder.ProcessResult allowedResult2) {
        if (actualResult != allowedResult1.getIntegerValueForProcessResult() && actualResult != allowedResult2.getIntegerValueForProcessResult()) {
            throw new IllegalStateException("Bad result from coder: " + actualResult);
        }
    }

    ////////////////////////////////////////////////////////////
    // Convenience methods (to simplify error handling logic) //
    ////////////////////////////////////////////////////////////

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ex) {
                Constants.ExceptionTraceSource.traceException(ex);
            }
        }
    }

    public static void disposeQuietly(Disposable disposable) {
        if (disposable != null) {
            try {
                disposable.dispose();
            } catch (Throwable ex) {
                Constants.ExceptionTraceSource.traceException(ex);
            }
        }
    }

    public static void readFully(InputStream stream, byte[] bufferBytes, int offset, int count) throws IOException {
        assertArgumentNonNull(stream);
        assertArgumentNonNull(bufferBytes);

        while (count > 0) {
            int bytesReceived = stream.read(bufferBytes, offset, count);
            if (bytesReceived <= 0) {
                throw new IOException();
            }
            offset += bytesReceived;
            count -= bytesReceived;
        }
    }

    public static void readFully(BufferStream stream, byte[] bufferBytes, int offset, int count) throws IOException {
        assertArgumentNonNull(stream);
        assertArgumentNonNull(bufferBytes);

        while (count > 0) {
            int bytesReceived = stream.read(bufferBytes, offset, count);
            if (bytesReceived <= 0) {
                throw new IOException();
            }
            offset += bytesReceived;
            count -= bytesReceived;
        }
    }

    public static String readEntireStream(InputStream inputStream, Charset charset) throws IOException {
        StringBuilder content = new StringBuilder();

        Scanner scanner = new Scanner(inputStream, charset.name());

        try {
            scanner.useDelimiter("\\z");    // end of input, so the whole stream is one token

            while (scanner.hasNext()) {
                content.append(scanner.next());

                IOException exception = scanner.ioException();
                if (exception != null) {
                    throw exception;
                }
            }
        } finally {
            scanner.close();
        }

        return content.toString();
    }

    public static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

        Extensions.writeTo(stream, bufferStream);

        return bufferStream.toByteArray();
    }

    public static void transformBlock(Cipher cipher, byte[] input, int inputOffset, int inputCount, byte[] output, int outputOffset) {
        Extensions.assertArgumentNonNull(cipher);

        boolean error = false;
        try {
            error = cipher.update(input, inputOffset, inputCount, output, outputOffset) != inputCount;
        } catch (ShortBufferException e) {
            error = true;
        }

        if (error) {
            throw new IllegalStateException("Unexpected count of bytes written from cryptography operation.");
        }

    }

    static public Cipher createCipher(byte[] key, byte[] initializationVector, int opMode) throws GeneralSecurityException {
        Extensions.assertArgumentNonNull(key);

        Key aesKey = new SecretKeySpec(key, Constants.EncryptionAlgorithm.split("/")[0]);
        IvParameterSpec iv = new IvParameterSpec(initializationVector);
        Cipher cipher = Cipher.getInstance(Constants.EncryptionAlgorithm);
        cipher.init(opMode, aesKey, iv);

        return cipher;
    }

    public static int getBoundedValueMaxExclusive(int minimum, int value, int maximumExclusive) {
        return (int) getBoundedValue(minimum, value, (long) maximumExclusive - 1);
    }

    public static long getBoundedValue(long minimum, long value, long maximum) {
        if (value < minimum) {
            return minimum;
        }
        if (value > maximum) {
            return maximum;
        }
        return value;
    }

    public static float getBoundedValue(float minimum, float value, float maximum) {
        if (value < minimum) {
            return minimum;
        }
        if (value > maximum) {
            return maximum;
        }
        return value;
    }

    public static int divUp(int x, int y) {
        int q = x / y;
        if (x % y != 0) {
            q++;
        }

        return q;
    }

    public static long divUp(long x, long y) {
        long q = x / y;
        if (x % y != 0) {
            q++;
        }

        return q;
    }

    public static void waitQuietly(Object o) {
        try {
            o.wait();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public static void waitQuietly(Object o, long timeout) {
        try {
            o.wait(timeout);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public static void waitQuietlyIfPositive(Object o, long timeout) {
        if (timeout > 0) {
            waitQuietly(o, timeout);
        }
    }

    public static void sleepQuietly(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public static void write7BitEncodedInt(DataOutput writer, int value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            writer.writeByte((byte) (value | ~0x7FL));
            value >>>= 7;
        }

        writer.writeByte((byte) value);
    }

    public static void write7BitEncodedLong(DataOutput writer, long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            writer.writeByte((byte) (value | ~0x7FL));
            value >>>= 7;
        }

        writer.writeByte((byte) value);
    }

    public static int read7BitEncodedInt(DataInput reader) throws IOException {
        int value = 0;
        int shiftBits = 0;

        while (true) {
            byte readByte = reader.readByte();
            value |= (readByte & 0x7F) << shiftBits;

            shiftBits += 7;

            if ((readByte & 0x80) == 0) {
                return value;
            }
        }
    }

    public static long read7BitEncodedLong(DataInput reader) throws IOException {
        long value = 0;
        int shiftBits = 0;

        while (true) {
            byte readByte = reader.readByte();
            value |= ((long) (readByte & 0x7F)) << shiftBits;

            shiftBits += 7;

            if ((readByte & 0x80) == 0) {
                return value;
            }
        }
    }

    ///////////////////////
    // Generic extension //
    ///////////////////////

    public static <K, V> V demand(HashMap<K, V> hashMap, K key)
            throws NoSuchElementException {
        assertArgumentNonNull(hashMap);
        V result = hashMap.get(key);
        if (result == null) {
            throw new NoSuchElementException(String.format("Key '%1$s' not found in hash map.", key));
        }
        return result;
    }

    /**
     * Creates the directory, along with any missing parents, if it is not already a directory. Does nothing for null.
     *
     * @param directory the directory to create
     */
    public static void ensureDirectoryExists(File directory) {
        if (directory != null && !directory.isDirectory()) {
            directory.mkdirs();
        }
    }

    public static Thread createThread(Runnable target, String name, int priority) {
        Thread thread = new Thread(target, name);

        thread.setPriority(priority);

        return thread;
    }

    public static int getOrderValue(Field f) {
        Order order = assertArgumentNonNull(f).getAnnotation(Order.class);
        return order == null ? 0 : order.value();
    }

    public static Field[] getOrderedPublicFields(final Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        Comparator<Field> comparator = new Comparator<Field>() {
            public int compare(Field f1, Field f2) {
                return getOrderValue(f1) > getOrderValue(f2) ? 1 : -1;
            }
        };

        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            List<Field> typeFields = new ArrayList<Field>();

            for (Field typeField : t.getDeclaredFields()) {
                if (Modifier.isPublic(typeField.getModifiers())) {
                    typeFields.add(typeField);
                }
            }

            Collections.sort(typeFields, comparator);

            fields.addAll(typeFields);
        }

        return fields.toArray(new Field[fields.size()]);
    }

    public static Integer tryParseInt(String signedInt32String) {
        try {
            return Integer.parseInt(signedInt32String);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static <T extends Enum<T>> T tryParseEnum(Class<T> enumClass, String value) {
        try {
            return Enum.valueOf(enumClass, value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static <T extends Enum<T>> EnumSet<T> tryParseEnums(Class<T> enumClass, Collection<String> values) {
        EnumSet<T> result = EnumSet.noneOf(enumClass);
        for (String value : values) {
            if (tryParseEnum(enumClass, value) != null) {
                result.add(tryParseEnum(enumClass, value));
            }
        }
        return result;
    }

    public static <T extends Enum<T>> EnumSet<T> tryParseEnums(Class<T> enumClass, String value) {
        return tryParseEnums(enumClass, Arrays.asList(value.split(",\\s*")));
    }

    public static Proxy tryGetProxy(ProxySelector proxySelector, InetSocketAddress endPoint) {
        if (proxySelector != null) {
            try {
                URI endPointUri = new URI("socket", null, endPoint.getHostName(), endPoint.getPort(), null, null, null);
                List<Proxy> proxies = proxySelector.select(endPointUri);
                for (Proxy proxy : proxies) {
                    if (proxy.type() != Proxy.Type.DIRECT) {
                        return proxy;
                    }
                }
                return null;
            } catch (Throwable ex) {
                Constants.ExceptionTraceSource.traceException(ex);
                return null;
            }
        } else {
            return null;
        }
    }

    public static void connect(Socket socket, InetSocketAddress endPoint, ProxySelector proxySelector) throws IOException {
        Extensions.assertArgumentNonNull(socket);
        Extensions.assertArgumentNonNull(endPoint);

        Proxy proxy = tryGetProxy(proxySelector, endPoint);
        if (proxy != null) {
            connect(socket, endPoint, proxy);
        } else {
            socket.connect(endPoint, Constants.SocketConnectTimeoutMilliseconds);
        }
    }

    public static void connect(Socket socket, InetSocketAddress endPoint, Proxy proxy) throws IOException {
        Extensions.assertArgumentNonNull(socket);
        Extensions.assertArgumentNonNull(endPoint);
        Extensions.assertArgumentNonNull(proxy);

        int previousTimeout = socket.getSoTimeout();
        socket.setSoTimeout(5000);

        try {
            InetSocketAddress address = (InetSocketAddress) proxy.address();
            if (address.isUnresolved()) {
                address = new InetSocketAddress(address.getHostName(), address.getPort());
            }
            socket.connect(address, Constants.SocketConnectTimeoutMilliseconds);

            Charset charset = Constants.CharsetASCII;
            PasswordAuthentication passwordAuthentication = Authenticator.requestPasswordAuthentication(address.getAddress(), address.getPort(), "http", null, "Basic");

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), charset));

            writer.write(String.format("CONNECT %1$s:%2$s HTTP/1.0", endPoint.getHostName(), endPoint.getPort()));
            writer.newLine();

            if (passwordAuthentication != null) {
                String headerStringValue = passwordAuthentication.getUserName() + ":" + new String(passwordAuthentication.getPassword());
                byte[] headerByteValue = headerStringValue.getBytes(charset);
                String headerEncodedValue = Base64.encode(headerByteValue);

                writer.write("Proxy-Authorization: Basic " + headerEncodedValue);
                writer.newLine();
            }

            writer.newLine();

            writer.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));

            String responseLine = reader.readLine();
            String[] responseLineParts = responseLine.split(" ");

            Integer responseCode = null;
            if (responseLineParts.length < 2 || (responseCode = Extensions.tryParseInt(responseLineParts[1])) == null) {
                throw new IOException("Bad proxy response: " + responseLine, null);
            }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Error from proxy: " + responseLine, null);
            }

            // Consume rest of response headers
            while (reader.readLine().length() != 0) {
                // Blatantly empty
            }
        } catch (Throwable ex) {
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException("Error connecting through proxy.", ex);
        } finally {
            socket.setSoTimeout(previousTimeout);
        }
    }

    public static boolean isClassAvailable(String className) {
        try {
            return Class.forName(className) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /***
     * ZalsaLor Protocol GUID format
     * protocol guid = 0x 12 34 56 78 9a bc de f0
     * persisted guid ~ [ 78 56 34 12 bc 9a f0 de ]
     */
    public static UUID readUUID(DataInput reader) throws IOException {
        long mostSignificantBits = 0;

        long msbHigh32 = reader.readUnsignedByte();
        msbHigh32 |= (long) reader.readUnsignedByte() << 8;
        msbHigh32 |= (long) reader.readUnsignedByte() << 16;
        msbHigh32 |= (long) reader.readUnsignedByte() << 24;
        long msbLow32 = (long) reader.readUnsignedByte() << 16;
        msbLow32 |= (long) reader.readUnsignedByte() << 24;
        msbLow32 |= reader.readUnsignedByte();
        msbLow32 |= (long) reader.readUnsignedByte() << 8;

        mostSignificantBits |= msbHigh32 << 32;
        mostSignificantBits |= msbLow32;

        long leastSignificantBits = reader.readLong();

        return new UUID(mostSignificantBits, leastSignificantBits);
    }

    public static void writeUUID(DataOutput writer, UUID guid) throws IOException {
        if (guid == null) {
            guid = new UUID(0L, 0L);
        }

        long msb = guid.getMostSignificantBits();
        long lsb = guid.getLeastSignificantBits();

        int msbHigh32 = (int) (msb >> 32);
        msbHigh32 = Integer.reverseBytes(msbHigh32);
        writer.writeInt(msbHigh32);

        byte msbLow32Byte2 = (byte) (msb >> 16);
        byte msbLow32Byte3 = (byte) (msb >> 24);
        byte msbLow32Byte0 = (byte) msb;
        byte msbLow32Byte1 = (byte) (msb >> 8);

        writer.writeByte(msbLow32Byte2);
        writer.writeByte(msbLow32Byte3);
        writer.writeByte(msbLow32Byte0);
        writer.writeByte(msbLow32Byte1);

        writer.writeLong(lsb);
    }

    private static String tryGetInternetHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    private static String tryGetInternetFullyQualifiedName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    private static String tryGetPossiblyFullyQualifiedHostName() {
        String hostName = System.getenv("HOSTNAME");

        if (hostName == null) {
            hostName = System.getenv("COMPUTERNAME");
        }

        if (hostName == null) {
            hostName = tryGetInternetHostName();
        }

        if (hostName == null) {
            hostName = runSimpleCommandLineCommand("/bin/hostname");
        }

        return hostName;
    }

    private static String tryGetHostFromFullyQualifiedName(String fullyQualifiedName) {
        if (fullyQualifiedName == null) {
            return null;
        }
        int indexOfDot = fullyQualifiedName.indexOf('.');
        return indexOfDot == -1 ? fullyQualifiedName : fullyQualifiedName.substring(0, indexOfDot);
    }

    public static class RelayHostIdentity {
        public final String instanceId;
        public final String domain;

        public RelayHostIdentity(String instanceId, String domain) {
            this.instanceId = instanceId;
            this.domain = domain;
        }
    }

    /**
     * Tries to determine what relay instance the specified host is hosted on, by looking for a first label of the form
     * instance-&lt;id&gt; and taking the last two labels as the domain.
     */
    public static RelayHostIdentity tryGetRelayHostIdentity(String host) {
        if (isNullOrEmpty(host)) return null;
        String[] labels = host.split("\\.");
        if (labels.length < 3) return null;

        String firstLabel = labels[0];
        if (isNullOrEmpty(firstLabel)) return null;

        String[] nameParts = firstLabel.split("-");
        if (nameParts.length < 2 || !"instance".equalsIgnoreCase(nameParts[0])) return null;

        String instanceId = nameParts[1];
        if (isNullOrEmpty(instanceId)) return null;

        String domain = labels[labels.length - 2] + "." + labels[labels.length - 1];
        if (isNullOrEmpty(domain)) return null;

        return new RelayHostIdentity(instanceId, domain);
    }

    private static String tryGetDomainFromFullyQualifiedName(String fullyQualifiedName) {
        if (fullyQualifiedName != null) {
            int indexOfDot = fullyQualifiedName.indexOf('.');
            if (indexOfDot != -1) {
                return fullyQualifiedName.substring(indexOfDot + 1);
            }
        }
        return null;
    }

    public static String tryGetMachineName() {
        return tryGetHostFromFullyQualifiedName(tryGetPossiblyFullyQualifiedHostName());
    }

    public static String tryGetMachineDomain() {
        String domain = tryGetDomainFromFullyQualifiedName(tryGetPossiblyFullyQualifiedHostName());
        if (domain == null) {
            domain = tryGetDomainFromFullyQualifiedName(tryGetInternetFullyQualifiedName());
        }
        return domain;
    }

    public interface MethodVisitor {
        boolean visitMethod(Method method);
    }

    public static boolean hasIP4Address(NetworkInterface networkInterface) {
        assertArgumentNonNull(networkInterface);

        Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
        while (addresses.hasMoreElements()) {
            if (addresses.nextElement() instanceof Inet4Address) {
                return true;
            }
        }

        return false;
    }

    public static byte[] getMachineSpecificBytes() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();

                byte[] hardwareAddress = ni.getHardwareAddress();
                if (
                        hardwareAddress == null || hardwareAddress.length == 0
                                || ni.getName().startsWith("vnic")
                                || ni.getName().startsWith("usb")
                                || ni.isVirtual()
                                || ni.isLoopback()
                                || !hasIP4Address(ni)
                        ) {
                    continue;
                }

                return hardwareAddress;
            }
        } catch (Throwable e) { }

        // Using hostname as fallback, because hardware address is not available on some systems
        String hostName = tryGetPossiblyFullyQualifiedHostName();
        if (hostName == null) {
            throw new IllegalStateException("Can't get machine UUID");
        }
        return hostName.getBytes();
    }

    public static void reverseIntArray(int[] array, int index, int length) {
        for (int i = index, j = index + length - 1; i < j; i++, j--) {
            int temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }
    }

    public static void reverseIntArray(int[] array) {
        reverseIntArray(array, 0, array.length);
    }

    public static void reverseByteArray(byte[] array, int index, int length) {
        for (int i = index, j = index + length - 1; i < j; i++, j--) {
            byte temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }
    }

    public static void reverseByteArray(byte[] array) {
        reverseByteArray(array, 0, array.length);
    }

    public static byte[] encryptRsaPkcs1(RSAPublicKeySpec keySpec, byte[] dataBytes) {
        assertArgumentNonNull(keySpec);
        assertArgumentNonNull(dataBytes);

        int keyLength = keySpec.getModulus().bitLength() / Constants.ByteSizeBits;

        int paddingByteCount = keyLength - dataBytes.length - 3;

        byte[] paddingBytes = generateEncryptionBytes(paddingByteCount, true);

        byte[] encodedBytes = new byte[keyLength];
        encodedBytes[0] = 0;
        encodedBytes[1] = 2;
        System.arraycopy(paddingBytes, 0, encodedBytes, 2, paddingBytes.length);
        encodedBytes[paddingBytes.length + 2] = 0;
        System.arraycopy(dataBytes, 0, encodedBytes, paddingBytes.length + 3, dataBytes.length);

        BigInteger encodedMessage = new BigInteger(1 /*positive*/, encodedBytes);

        BigInteger cipherText = encodedMessage.modPow(keySpec.getPublicExponent(), keySpec.getModulus());

        byte[] signedCipherTextBytes = cipherText.toByteArray();

        // drop potential leading zero bytes
        int copyCount = Math.min(keyLength, signedCipherTextBytes.length);
        byte[] cipherTextBytes = new byte[keyLength];
        System.arraycopy(signedCipherTextBytes, signedCipherTextBytes.length - copyCount, cipherTextBytes, keyLength - copyCount, copyCount);

        return cipherTextBytes;
    }

    public static byte[] encryptAsymmetric(byte[] encryptionKey, byte[] dataBytes) throws GeneralSecurityException {
        assertArgumentNonNull(encryptionKey);
        assertArgumentNonNull(dataBytes);

        ByteBuffer buffer = ByteBuffer.wrap(encryptionKey).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(12);

        int modulusBitLength = buffer.getInt();
        int exponent = buffer.getInt();

        byte[] modulusArray = new byte[modulusBitLength / Constants.ByteSizeBits];
        buffer.get(modulusArray);

        Extensions.reverseByteArray(modulusArray);

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1 /*positive*/, modulusArray), BigInteger.valueOf(exponent));

        return encryptRsaPkcs1(keySpec, dataBytes);
    }

    public static UUID getMachineBasedSessionID() throws GeneralSecurityException {
        return UUID.nameUUIDFromBytes(getMachineSpecificBytes());
    }

    public static byte[] generateEncryptionBytes(int count, boolean ensureNoZeroes) {
        SecureRandom rng = new SecureRandom();

        byte[] bytes = new byte[count];
        rng.nextBytes(bytes);

        if (ensureNoZeroes) {
            for (int i = 0; i < count; i++) {
                while (((bytes[i] & 0xFF) == 0))
                {
                    bytes[i] = (byte) rng.nextInt();
                }
            }
        }

        return bytes;
    }

    private final static Pattern environmentVariablePattern = Pattern.compile("%[A-Za-z_]+%");

    public static String expandEnvironmentVariables(String string) {
        if (string == null || string.length() == 0) {
            return string;
        }

        Map<String, String> env = System.getenv();

        Matcher matcher = environmentVariablePattern.matcher(string);

        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String variableName = string.substring(matcher.start() + 1, matcher.end() - 1);

            String variableValue = env.get(variableName);

            // unknown variables expand to nothing; values are inserted literally
            matcher.appendReplacement(result, variableValue == null ? "" : Matcher.quoteReplacement(variableValue));
        }

        matcher.appendTail(result);

        return result.toString();
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Can't happen because UTF-8 encoding is hard-coded
            return null;
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Can't happen because UTF-8 encoding is hard-coded
            return null;
        }
    }

    public static String escapeHTML(String html) {
        return html
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    public static String encodeQueryString(HashMap<String, String> parameters) {
        assertArgumentNonNull(parameters);

        StringBuilder stringBuilder = new StringBuilder();

        boolean first = true;

        for (HashMap.Entry<String, String> parameter : parameters.entrySet()) {
            if (first) {
                first = false;
            } else {
                stringBuilder.append("&");
            }

            String encodedName = Extensions.urlEncode(parameter.getKey());

            stringBuilder.append(encodedName);

            stringBuilder.append("=");

            String encodedValue = Extensions.urlEncode(parameter.getValue());

            stringBuilder.append(encodedValue);
        }

        return stringBuilder.toString();
    }

    public static String getSingleValue(HashMap<String, ArrayList<String>> parameters, String name) {
        ArrayList<String> list = parameters.get(name);
        return list == null ? null : list.get(0);
    }

    public static HashMap<String, ArrayList<String>> decodeQueryString(String s) {
        HashMap<String, ArrayList<String>> parameters = new HashMap<String, ArrayList<String>>();

        if (s != null) {
            s = s.trim();

            if (s.startsWith("?")) {
                s = s.substring(1);
            }

            for (String parameterString : s.split("&")) {
                String[] parameterParts = parameterString.split("=");

                String parameterName = Extensions.urlDecode(parameterParts[0]);

                String parameterValue = parameterParts.length < 2
                        ? ""
                        : Extensions.urlDecode(parameterParts[1]);

                ArrayList<String> list = parameters.get(parameterName);

                if (list == null) {
                    list = new ArrayList<String>();

                    parameters.put(parameterName, list);
                }

                list.add(parameterValue);
            }
        }

        return parameters;
    }

    public static void writeTo(InputStream from, OutputStream to)
            throws IOException {
        byte[] buffer = new byte[65536];
        int bytesRead;

        while ((bytesRead = from.read(buffer)) > 0) {
            to.write(buffer, 0, bytesRead);
        }
    }

    public static String convertBothSlashesToChar(String path, char onlySlashToUse) {
        if (path == null) {
            return null;
        }

        if (onlySlashToUse != '\\') {
            path = path.replace('\\', onlySlashToUse);
        }

        if (onlySlashToUse != '/') {
            path = path.replace('/', onlySlashToUse);
        }

        return path;
    }

    public static void copyFile(File source, File target, boolean replaceExisting)
            throws IOException {
        if (target.createNewFile() || replaceExisting) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(target);

                writeTo(in, out);
            } finally {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            }
        }
    }

    public static void copyFiles(File sourcePath, File targetPath, boolean replaceExisting)
            throws IOException {
        ensureDirectoryExists(targetPath);

        File[] sourceFiles = sourcePath.listFiles();

        for (File sourceFile : sourceFiles) {
            File targetFile = new File(targetPath, sourceFile.getName());

            copyFile(sourceFile, targetFile, replaceExisting);
        }
    }

    /**
     * Calls {@code visitor} on the methods of {@code c}, stopping with that class's methods when {@code visitor}
     * returns false.
     *
     * @param c                    the type to search
     * @param tryIncludeNonPublic  if true, the methods declared in {@code c} are visited, made accessible if allowed.
     *                             if false, only the public methods returned by {@link java.lang.Class#getMethods()}
     *                             are visited.
     * @param includeSuper         if true together with {@code tryIncludeNonPublic}, the interfaces and superclasses
     *                             of {@code c} are visited as well
     * @param visitor              the function to call on each method. if it returns false, no more methods of the
     *                             current class are visited.
     */
    public static void visitMethods(Class<?> c, boolean tryIncludeNonPublic, boolean includeSuper, MethodVisitor visitor) {
        if (c == null) {
            return;
        }

        Method[] methods = tryIncludeNonPublic
                ? c.getDeclaredMethods()
                : c.getMethods();

        if (tryIncludeNonPublic) {
            try {
                Method.setAccessible(methods, true);
            } catch (Throwable e) {
                // Don't care if this fails -- maybe the security manager won't let us; the methods are visited anyway.
            }
        }

        for (Method method : methods) {
            if (!visitor.visitMethod(method)) {
                return;
            }
        }

        // don't bother to recursively search superclasses or superinterfaces unless tryIncludeNonPublic is true
        if (includeSuper && tryIncludeNonPublic) {
            for (Class<?> implementedInterface : c.getInterfaces()) {
                visitMethods(implementedInterface, tryIncludeNonPublic, includeSuper, visitor);
            }
            visitMethods(c.getSuperclass(), tryIncludeNonPublic, includeSuper, visitor);
        }
    }

    /**
     * Gets the first public method of {@code c} named {@code methodName}, throwing if it doesn't exist.
     *
     * @param c          the type in which to search
     * @param methodName the method name for which to search
     * @return the method
     * @throws NoSuchMethodException if the method does not exist
     */
    public static Method demandPublicMethod(Class<?> c, String methodName) throws NoSuchMethodException {
        for (Method method : c.getMethods()) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }

        throw new NoSuchMethodException(methodName);
    }

    public static abstract class MethodSearchSpecifier {
        public String methodName;
        public int priority;
        public Class<?>[] optionalParamTypes;

        public MethodSearchSpecifier(int priority, String methodName, Class<?>... optionalParamTypes) {
            this.methodName = methodName;
            this.priority = priority;
            this.optionalParamTypes = optionalParamTypes;
        }

        public abstract void methodFound(Method method);
    }

    public static void findMethods(Class<?> c, boolean tryIncludeNonPublic, boolean includeSuper, MethodSearchSpecifier... specifiers) {
        class MethodSearchResult implements Comparable<MethodSearchResult> {
            final MethodSearchSpecifier specifier;
            final Method method;

            MethodSearchResult(MethodSearchSpecifier specifier, Method method) {
                this.specifier = specifier;
                this.method = method;
            }

            public int compareTo(MethodSearchResult other) {
                return Integer.compare(specifier.priority, other.specifier.priority);
            }
        }

        final List<MethodSearchSpecifier> specifiersRemaining = new ArrayList<MethodSearchSpecifier>(Arrays.asList(specifiers));
        final PriorityQueue<MethodSearchResult> results = new PriorityQueue<MethodSearchResult>();

        visitMethods(c, tryIncludeNonPublic, includeSuper, new MethodVisitor() {
            public boolean visitMethod(Method method) {
                // use iterator so we can remove values inline
                for (Iterator<MethodSearchSpecifier> iterator = specifiersRemaining.iterator(); iterator.hasNext(); ) {
                    MethodSearchSpecifier specifier = iterator.next();

                    if (!Extensions.equals(specifier.methodName, method.getName())) {
                        continue;
                    }

                    if (specifier.optionalParamTypes != null && specifier.optionalParamTypes.length != 0) {
                        if (!Arrays.equals(specifier.optionalParamTypes, method.getParameterTypes())) {
                            continue;
                        }
                    }

                    iterator.remove();

                    results.add(new MethodSearchResult(specifier, method));
                }

                // if there are no specifiers remaining, visit no more methods
                return !specifiersRemaining.isEmpty();
            }
        });


        for (MethodSearchResult result = results.poll(); result != null; result = results.poll()) {
            result.specifier.methodFound(result.method);
        }
    }

    /**
     * Attempts to obtain the value of a declared field with a given name on a given instance.
     *
     * @param o         the instance
     * @param fieldName the field name to look up
     * @return the field value or null, if the operation failed
     */
    public static Object tryGetFieldValue(Object o, String fieldName) {
        try {
            Field field = o.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(o);
        } catch (Exception e) {
            if (!e.toString().contains("InaccessibleObjectException")) {
                Constants.ExceptionTraceSource.traceException(e);
            }
            // failure
            return null;
        }
    }

    public static Object invoke(Object o, String methodName, Object... args) throws Throwable {
        try {
            Method method = Extensions.demandPublicMethod(o.getClass(), methodName);

            return method.invoke(o, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    public static Object invoke(Object o, Method method, Object... args) throws Throwable {
        try {
            return method.invoke(o, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    public static boolean equals(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    public static <T> boolean equals(T[] x, T[] y) {
        if (x == null && y == null) return true;
        if (x == null || y == null || x.length != y.length) return false;
        for (int i = 0; i < x.length; i++) {
            if (!equals(x[i], y[i])) return false;
        }

        return true;
    }

    public static boolean equalsConstantTime(ByteArraySegment x, ByteArraySegment y) {
        if (x == null) return y == null;
        if (y == null) return false;
        if (x.count != y.count) return false;

        int differentBits = 0;
        for (int i = 0; i < x.count; i++) {
            differentBits |= (x.array[x.offset + i] ^ y.array[y.offset + i]);
        }

        return differentBits == 0;
    }

    public static String joinNonNullOrEmpty(String separator, Iterable<String> arguments) {
        List<String> argumentList = new ArrayList<String>();
        for (String value : arguments) {
            argumentList.add(value);
        }

        return joinNonNullOrEmpty(separator, argumentList.toArray(new String[0]));
    }

    public static String joinNonNullOrEmpty(String separator, String... args) {
        boolean isFirstArgument = true;
        StringBuffer argumentBuffer = new StringBuffer();

        for (int i = 0; i < args.length; i++) {
            if (isNullOrEmpty(args[i])) continue;

            if (isFirstArgument) {
                isFirstArgument = false;
            } else {
                argumentBuffer.append(separator);
            }

            argumentBuffer.append(args[i]);
        }

        return argumentBuffer.toString();
    }

    public static void writeByteDefault(BufferStream bufferStream, byte value) throws IOException {
        bufferStream.write(new byte[]{value}, 0, 1);
    }

    public static int readUnsignedByteDefault(BufferStream bufferStream) throws IOException {
        byte[] bytes = new byte[1];
        if (bufferStream.read(bytes, 0, 1) <= 0) {
            return -1;
        }

        return toUnsignedByte(bytes[0]);
    }

    /**
     * Returns true if text is null or if text is an empty string.
     *
     * @param text the text to test
     * @return true if text is null or if text is an empty string.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.equals("");
    }

    public static <T> List<T> copyToList(Iterable<T> t) {
        List<T> result = new ArrayList<T>();
        for (T value : t) {
            result.add(value);
        }
        return result;
    }

    public static <T> T[] concatenateObjectArrays(T[] source, T[]... rest) {
        List<T> result = new ArrayList<T>(Arrays.asList(source));
        for (T[] x : rest) {
            result.addAll(Arrays.asList(x));
        }

        return result.toArray(source);
    }

    public static byte[] concatenateByteArrays(byte[] x, byte[] y) {
        byte[] result = new byte[x.length + y.length];

        System.arraycopy(x, 0, result, 0, x.length);
        System.arraycopy(y, 0, result, x.length, y.length);

        return result;
    }

    public static KeySet deriveKeys(byte[] sharedSecretBytes, byte[] clientRandomValue, byte[] serverRandomValue) {
        if (sharedSecretBytes == null || sharedSecretBytes.length == 0 ||
                clientRandomValue == null || clientRandomValue.length != Constants.EncryptionRandomLength ||
                serverRandomValue == null || serverRandomValue.length != Constants.EncryptionRandomLength) {
            throw new IllegalArgumentException();
        }

        Mac hmacAlgorithm;
        try {
            hmacAlgorithm = Mac.getInstance(Constants.HMACAlgorithm);
            hmacAlgorithm.init(new SecretKeySpec(sharedSecretBytes, Constants.HMACAlgorithm));
        } catch (GeneralSecurityException e) {
            Constants.ExceptionTraceSource.traceException(e);
            return null;
        }

        KeySet result = new KeySet(sharedSecretBytes.length, Constants.EncryptionInitializationVectorByteLength);
        int byteNeededCount = result.getTotalByteLength();

        // Generate the requisite number of bytes by chaining HMAC-SHA256 over the two random values
        ByteBuffer generatedDataBuffer = ByteBuffer.allocate(byteNeededCount);
        byte[] dataToHash = concatenateByteArrays(clientRandomValue, serverRandomValue);
        while (generatedDataBuffer.hasRemaining()) {
            byte[] hash = hmacAlgorithm.doFinal(dataToHash);
            generatedDataBuffer.put(hash, 0, Math.min(hash.length, generatedDataBuffer.remaining()));
            dataToHash = hash;
        }

        generatedDataBuffer.flip();

        // Take the right number of bytes out of the pseudorandom byte stream for each key type
        generatedDataBuffer.get(result.clientWriteKey);
        generatedDataBuffer.get(result.serverWriteKey);
        generatedDataBuffer.get(result.clientWriteInitializationVector);
        generatedDataBuffer.get(result.serverWriteInitializationVector);

        return result;
    }

    public static void sendWakeToken(byte[] wakeToken, InetAddress fromLocalAddress) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(new InetSocketAddress(fromLocalAddress, 12287));
            socket.setBroadcast(true);

            String address = ConfigurationSettingsProvider.getConfigurationSettingValue("WakeTokenAddress"), port = ConfigurationSettingsProvider.getConfigurationSettingValue("WakeTokenPort");
            DatagramPacket packet = new DatagramPacket(wakeToken, wakeToken.length, new InetSocketAddress(address == null ? InetAddress.getByAddress(Constants.LANBroadcastAddress) : InetAddress.getByName(address), port == null ? 9 : Integer.parseInt(port)));

            socket.send(packet);
        } catch (IOException e) {
            Constants.ExceptionTraceSource.traceException(e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public static ByteArraySegment joinSegments(List<ByteArraySegment> messageSegments) {
        if (messageSegments.size() == 1) {
            return messageSegments.get(0);
        }

        int count = 0;
        for (ByteArraySegment segment : messageSegments) {
            count += segment.count;
        }

        byte[] combinedArray = new byte[count];

        int position = 0;
        for (ByteArraySegment segment : messageSegments) {
            System.arraycopy(segment.array, segment.offset, combinedArray, position, segment.count);
            position += segment.count;
        }

        return ByteArraySegment.tryCreateInstance(combinedArray);
    }

    public static <K, V> V getFromMapAndCreateIfNull(Map<? super K, V> map, K key, Delegates.Supplier<? extends V> defaultValue) {
        V x = map.get(key);
        if (x == null) {
            map.put(key, x = defaultValue.get());
        }

        return x;
    }

    public static <E> E first(List<? extends E> list, Delegates.Predicate<? super E> predicate) {
        for (E x : list) {
            if (predicate == null || predicate.test(x)) {
                return x;
            }
        }

        throw new IllegalStateException("List contains no matching element");
    }

    public static <E> E firstOrDefault(List<? extends E> list, Delegates.Predicate<? super E> predicate, E defaultValue) {
        try {
            return first(list, predicate);
        } catch (IllegalStateException exception) {
        }

        return defaultValue;
    }

    public static <E> E firstOrDefault(List<? extends E> list, Delegates.Predicate<? super E> predicate) {
        return firstOrDefault(list, predicate, null);
    }

    public static <T, U> List<U> select(Iterable<T> items, Delegates.Function<T, U> selector) {
        List<U> selectedItems = new ArrayList<U>();

        for (T element : items) {
            selectedItems.add(selector.apply(element));
        }

        return selectedItems;
    }

    public static <E> boolean any(List<? extends E> list, Delegates.Predicate<? super E> predicate) {
        for (E x : list) {
            if (predicate == null || predicate.test(x)) {
                return true;
            }
        }

        return false;
    }

    public static <E> boolean all(List<? extends E> list, Delegates.Predicate<? super E> predicate) {
        for (E x : list) {
            if (!predicate.test(x)) {
                return false;
            }
        }

        return true;
    }

    public static int getCombinedHashCode(int baseHashCode, Object... objects) {
        return getCombinedHashCode(baseHashCode, Arrays.asList(objects));
    }

    public static int getCombinedHashCode(int baseHashCode, Iterable<?> objects) {
        int hashCode = baseHashCode;

        if (objects != null) {
            for (Object obj : objects) {
                if (obj != null) {
                    hashCode ^= obj.hashCode();
                }
            }
        }

        return hashCode;
    }

    /**
     * This class represents the outcome of a command line command run through runCommandLineCommands.
     */
    public static class CommandLineResult {
        private String output;
        private boolean outputTruncated;
        private long timedOutMilliseconds;

        public CommandLineResult(String output, boolean outputTruncated, long timedOutMilliseconds) {
            this.output = output;
            this.outputTruncated = outputTruncated;
            this.timedOutMilliseconds = timedOutMilliseconds;
        }

        public String getOutput() {
            return output;
        }

        public String getOutputTrimmed() {
            return getOutput().trim();
        }

        public boolean isOutputTruncated() {
            return outputTruncated;
        }

        public long getTimedOutMilliseconds() {
            return timedOutMilliseconds;
        }
    }

    /**
     * Runs one or more command line commands with the given interpreter. The standard error is merged with the
     * standard output.
     *
     * @param interpreterPath           the interpreter path, or null to run the default interpreter
     * @param killAfterMilliseconds     the maximum amount of time to wait for the command to complete, after which the
     *                                  process will be terminated, or 0 to wait indefinitely
     * @param maxResultLength           the maximum length of output to process, or 0 for no limit
     * @param commandText               the command lines to run
     * @return the result, or null if the command could not be run
     */
    public static CommandLineResult runCommandLineCommands(
            String interpreterPath,
            final long killAfterMilliseconds,
            int maxResultLength,
            String commandText) {

        String[] commandToExecute = OSToolkit.getInstance().getExecCommand(interpreterPath, commandText);

        // A negative limit means no limit
        if (maxResultLength < 0) {
            maxResultLength = 0;
        }

        Pattern nextNCharacters = Pattern.compile('.' + (maxResultLength > 0 ? "{0," + maxResultLength + '}' : "*"), Pattern.DOTALL);

        Scanner outputScanner = null;
        ScheduledExecutorService timeoutExecutor = null;

        try {
            final Process commandProcess = new ProcessBuilder(commandToExecute).redirectErrorStream(true).start();
            outputScanner = new Scanner(commandProcess.getInputStream());
            OSToolkit.getInstance().passCommandToExecProcess(commandProcess, commandText);

            timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            final AtomicBoolean killed = new AtomicBoolean();
            Future<?> timeout = killAfterMilliseconds <= 0
                    ? null
                    : timeoutExecutor.schedule(new Runnable() {
                        public void run() {
                            killed.set(commandProcess.isAlive());

                            // The interpreter runs the command as its child, which would keep the output open.
                            // The interpreter ends first, so that it does not write out how its child ended.
                            Object[] descendants = commandProcess.descendants().toArray();
                            commandProcess.destroy();
                            for (Object descendant : descendants) {
                                ((ProcessHandle) descendant).destroy();
                            }

                            try {
                                commandProcess.getInputStream().close();
                            } catch (IOException e) {
                                Constants.ExceptionTraceSource.traceException(e);
                            }
                        }
                    }, killAfterMilliseconds, TimeUnit.MILLISECONDS);

            String commandOutput = outputScanner.findWithinHorizon(nextNCharacters, maxResultLength);

            // Any output left over means the output was truncated
            outputScanner.useDelimiter("");

            boolean outputTruncated = outputScanner.hasNext();

            // Empty the buffer
            while (outputScanner.hasNext()) {
                outputScanner.skip(nextNCharacters);
            }

            long timedOutMilliseconds = -1;

            // The output has been drained, so the process can run to its end or be killed by the timeout
            commandProcess.waitFor();

            // Cancelling a kill task that has begun does not stop it, so the task tells whether it ended the command
            if (timeout != null) {
                timeout.cancel(false);
            }

            if (killed.get()) {
                timedOutMilliseconds = killAfterMilliseconds;
            }

            return new CommandLineResult(commandOutput, outputTruncated, timedOutMilliseconds);
        } catch (Exception e) {
            Constants.ExceptionTraceSource.traceException(e);
        } finally {
            if (outputScanner != null) {
                outputScanner.close();
            }
            if (timeoutExecutor != null) {
                timeoutExecutor.shutdown();
            }
        }

        return null;
    }

    /**
     * Runs a command with runCommandLineCommands and returns a CommandMessage2 with the output as its text.
     *
     * @param commandMessage the command to run
     * @return the message holding the output
     */
    public static Messages.CommandMessage2 runCommandMessage(Messages.CommandMessage2 commandMessage) {
        String text = null;

        try {
            CommandLineResult result = runCommandLineCommands(
                    commandMessage.interpreterPath,
                    commandMessage.runCommandKillAfterMilliseconds,
                    commandMessage.maxResultCharacterCount.intValue(),
                    commandMessage.text);

            text = result.getOutput();

            if (result.isOutputTruncated()) {
                text += String.format(
                        "%nOutput was truncated to %d characters.%n",
                        result.getOutput().length());
            }

            if (result.getTimedOutMilliseconds() >= 0) {
                text += String.format(
                        "%nTimed out after %d milliseconds.%n",
                        result.getTimedOutMilliseconds());
            }
        } catch (Exception ex) {
            text = ex.getMessage();
        }

        return new Messages.CommandMessage2(text);
    }

    /**
     * This produces a single string for a command line command using a default interpreter.
     *
     * @param commandTextFormat format of the command, as for {@link String#format}
     * @param args              the format arguments, which are not sanitized
     * @return the trimmed contents of the command line run as a single string.
     */
    public static String runSimpleCommandLineCommand(String commandTextFormat, Object... args) {
        CommandLineResult result = runCommandLineCommands(null, 0, 0, String.format(commandTextFormat, args));
        return result == null ? null : result.getOutputTrimmed();
    }

    public static String runSimpleCommandLineCommand(String commandText) {
        return runSimpleCommandLineCommand("%s", commandText);
    }

    public static String runSimplePowerShellCommand(String commandText) {
        CommandLineResult result = runCommandLineCommands("powershell", 0, 0, commandText);
        return result == null ? null : result.getOutputTrimmed();
    }

    public static void tryTransferFilesOnThread(
            final FileTransferHandler fileTransferHandler,
            final VirtualStreamReceiver virtualStreamReceiver,
            final Messages.VirtualFileInfo[] files,
            final FileAction action) {
        if (files == null) {
            return;
        }

        Thread thread = createThread(new Runnable() {
            public void run() {
                try {
                    File baseDirectory = fileTransferHandler.getDirectory(action == FileAction.TRANSFER);

                    ensureDirectoryExists(baseDirectory);

                    int fileCounter = 0;
                    long totalBatchSize = 0;
                    long totalSoFarBatch = 0;

                    for (Messages.VirtualFileInfo virtualFile : files) {
                        totalBatchSize += virtualFile.size;
                    }

                    fileTransferHandler.onFileBatchBegin(action);

                    try {
                        for (Messages.VirtualFileInfo virtualFile : files) {
                            File newFile;

                            try {
                                newFile = resolveUntrustedPathRelativeToParentFile(baseDirectory, virtualFile.filePath);
                            } catch (IOException ex) {
                                Constants.ExceptionTraceSource.traceException(ex);
                                continue;
                            } catch (SecurityException ex) {
                                Constants.ExceptionTraceSource.traceException(ex);
                                continue;
                            }

                            fileTransferHandler.onFileBegin(action, newFile.getAbsolutePath());

                            byte[] buffer = new byte[65536];

                            fileCounter++;
                            long totalSoFarFile = 0;

                            fileTransferHandler.onFileBatchProgress(
                                    action, files.length, totalBatchSize, totalSoFarBatch,
                                    virtualFile.filePath, fileCounter, virtualFile.size, totalSoFarFile);

                            try {
                                if (virtualFile.isDirectory) {
                                    Extensions.ensureDirectoryExists(newFile);
                                } else {
                                    OutputStream writeStream = null;
                                    InputStream readStream = null;

                                    try {
                                        writeStream = new FileOutputStream(newFile);
                                        readStream = virtualStreamReceiver.openReadStream(virtualFile.streamID);

                                        int bytesRead;

                                        while ((bytesRead = readStream.read(buffer)) > 0) {
                                            writeStream.write(buffer, 0, bytesRead);

                                            totalSoFarBatch += bytesRead;
                                            totalSoFarFile += bytesRead;

                                            fileTransferHandler.onFileBatchProgress(
                                                    action, files.length, totalBatchSize, totalSoFarBatch,
                                                    virtualFile.filePath, fileCounter, virtualFile.size, totalSoFarFile);
                                        }
                                    } finally {
                                        Extensions.closeQuietly(readStream);
                                        Extensions.closeQuietly(writeStream);

                                        virtualStreamReceiver.releaseStream(virtualFile.streamID);
                                    }
                                }

                                if (virtualFile.lastWriteTime != null) {
                                    newFile.setLastModified(virtualFile.lastWriteTime.getTime());
                                }
                            } catch (Exception ex) {
                                Constants.ExceptionTraceSource.traceException(ex);

                                // remove the partially written file
                                newFile.delete();
                            } finally {
                                fileTransferHandler.onFileCompleted(action, newFile.getAbsolutePath());
                            }
                        }
                    } finally {
                        fileTransferHandler.onFileBatchEnd(action, baseDirectory.getAbsolutePath());
                    }
                } catch (Throwable ex) {
                    Constants.ExceptionTraceSource.traceException(ex);
                }
            }
        }, "DownloadFiles", Thread.NORM_PRIORITY);

        thread.start();
    }

    public static String getExtension(String filePath) {
        if (isNullOrEmpty(filePath)) {
            return null;
        }

        int dotIndex = filePath.lastIndexOf('.');

        if (dotIndex == -1) {
            return null;
        }

        return filePath.substring(dotIndex + 1);
    }

    public static boolean containsAnyIgnoreCase(String text, String... possibleSubstrings) {
        if (isNullOrEmpty(text)) {
            return false;
        }

        String lowerText = text.toLowerCase();

        for (String possibleSubstring : possibleSubstrings) {
            if (lowerText.contains(possibleSubstring.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    public static String trimStart(String text, String startingString) {
        if (text != null && text.startsWith(startingString)) {
            return text.substring(startingString.length());
        }
        return text;
    }

    public static String trimEnd(String text, String endingString) {
        if (text != null && text.endsWith(endingString)) {
            return text.substring(0, text.length() - endingString.length());
        }
        return text;
    }

    public static int toUnsignedByte(byte signedByte) {
        return signedByte & 0x000000FF;
    }

    public static <T> boolean dequeueUntil(Queue<T> queue, T value) {
        while (!queue.isEmpty()) {
            if (queue.peek().equals(value)) {
                return true;
            }

            queue.remove();
        }

        return false;
    }

    public static <T> boolean intersectsWith(Set<T> x, Set<T> y) {
        for (T item : x) {
            if (y.contains(item)) {
                return true;
            }
        }
        return false;
    }

    public enum DurationUnit {
        SECONDS(Constants.MillisecondsPerSecond),
        MINUTES(SECONDS.toMilliseconds() * 60),
        HOURS(MINUTES.toMilliseconds() * 60),
        DAYS(HOURS.toMilliseconds() * 24);

        private int equivalentMilliseconds;

        public static EnumMap<DurationUnit, Long> getComponentsOfDuration(long durationMilliseconds) {
            EnumMap<DurationUnit, Long> durationComponents = new EnumMap<DurationUnit, Long>(DurationUnit.class);

            for (int i = values().length - 1; i >= 0; i--) {
                final DurationUnit unit = values()[i];
                durationComponents.put(unit, durationMilliseconds / unit.toMilliseconds());
                durationMilliseconds %= unit.toMilliseconds();
            }

            return durationComponents;
        }

        DurationUnit(int milliseconds) {
            equivalentMilliseconds = milliseconds;
        }

        public int toMilliseconds() {
            return equivalentMilliseconds;
        }
    }

    /**
     * Takes a duration in milliseconds and returns a nicely formatted duration string.
     * Results: Any Days : "dd'd' hh'h' mm'm'"
     * Less than 1 Day, But Any Hours : "hh'h' mm'm'"
     * Less than 1 Hour : "mm'm' ss's'"
     * Negative number: "???"
     *
     * @param durationMilliseconds In milliseconds
     * @return Nicely formatted duration string
     */
    public static String toDurationString(long durationMilliseconds) {
        if (durationMilliseconds < 0) {
            return "???";
        }

        EnumMap<DurationUnit, Long> durationComponents = DurationUnit.getComponentsOfDuration(durationMilliseconds);
        StringBuilder durationString = new StringBuilder();

        if (durationComponents.get(DurationUnit.DAYS) != 0) {
            durationString.append(durationComponents.get(DurationUnit.DAYS) + "d ");
        }

        if (durationComponents.get(DurationUnit.HOURS) != 0) {
            durationString.append(durationComponents.get(DurationUnit.HOURS) + "h ");
        }

        durationString.append(durationComponents.get(DurationUnit.MINUTES) + "m");

        if (durationComponents.get(DurationUnit.DAYS) == 0 && durationComponents.get(DurationUnit.HOURS) == 0) {
            durationString.append(" " + durationComponents.get(DurationUnit.SECONDS) + "s");
        }

        return durationString.toString();
    }

    /**
     * Tries to pick reasonable device within given list. It proceeds in this order:
     * - running device
     * - user selected device
     * - default device
     * Candidates not present in deviceInfos are ignored.
     *
     * @param deviceManager the manager providing the candidate device IDs
     * @param deviceInfos   the available devices
     * @return the ID of the found device or null
     */
    public static String tryDetermineSelectedSoundDeviceID(Services.SoundDeviceManager deviceManager, List<Services.SoundDeviceInfo> deviceInfos) {
        // priority list of candidates
        for (String id : new String[] { deviceManager.getRunningDeviceID(),
                deviceManager.getUserSelectedDeviceID(),
                deviceManager.tryGetDefaultDeviceID()
        }) {
            for (Services.SoundDeviceInfo deviceInfo : deviceInfos) {
                if (deviceInfo.getID().equals(id)) {
                    return id;
                }
            }
        }

        return null;
    }

    public static <E> boolean containsAnyOf(Collection<?> containingCollection, E... itemsToTest) {
        for (E item : itemsToTest) {
            if (containingCollection.contains(item)) {
                return true;
            }
        }

        return false;
    }

    public static String quoteForAppleScript(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static ByteArraySegment convertFromBase64StringFlexible(String base64String) {
        if (base64String == null) {
            return null;
        }
        if (base64String.isEmpty()) {
            return ByteArraySegment.createInstance(0);
        }

        // Undo characters that may have been added or substituted in transit (URL-safe alphabet, line breaks, spaces)
        String convertedBase64String = base64String
                .replace('-', '+')
                .replace('_', '/')
                .replace("\r", "")
                .replace("\n", "")
                .replace(" ", "");

        // Restore truncated padding
        if (convertedBase64String.length() % 4 != 0) {
            convertedBase64String = convertedBase64String + new String(new char[4 - convertedBase64String.length() % 4]).replace('\u0000', '=');
        }
        return ByteArraySegment.tryCreateInstance(Base64.decode(convertedBase64String));
    }

    public static boolean tryRuntimeExec(String commandLine) {
        try {
            Runtime.getRuntime().exec(commandLine);
            return true;
        } catch (Exception ex) {
            Constants.ExceptionTraceSource.traceException(ex);
            return false;
        }
    }

    public static boolean tryRuntimeExecWithArray(String... commandLine) {
        try {
            Runtime.getRuntime().exec(commandLine);
            return true;
        } catch (Exception ex) {
            Constants.ExceptionTraceSource.traceException(ex);
            return false;
        }
    }

    public static <T> T as(Object obj, Class<T> cls) {
        return cls.isInstance(obj) ? cls.cast(obj) : null;
    }

    static public Messages.VirtualFileInfo[] registerVirtualFiles(VirtualStreamSender sender, final FileData[] fileDatas, String basePath) {
        List<Messages.VirtualFileInfo> virtualFileInfos = new ArrayList<Messages.VirtualFileInfo>();

        for (final FileData fileData : fileDatas) {
            Messages.VirtualFileInfo virtualFileInfo = new Messages.VirtualFileInfo();
            virtualFileInfo.streamID = sender.registerVirtualStream(Lazy.create(new Delegates.Supplier<InputStream>() {
                public InputStream get() {
                    try {
                        return fileData.openReadStream();
                    } catch (IOException e) {
                        Constants.ExceptionTraceSource.traceException(e);
                        return null;
                    }
                }
            }));
            virtualFileInfo.filePath = convertBothSlashesToChar(basePath == null ? fileData.getFilePath() : basePath + "\\" + fileData.getFilePath(), '/');
            virtualFileInfo.creationTime = fileData.getCreationTime();
            virtualFileInfo.lastWriteTime = fileData.getLastWriteTime();
            virtualFileInfo.lastAccessTime = fileData.getLastAccessTime();
            virtualFileInfo.size = fileData.getSize();
            virtualFileInfo.isDirectory = fileData.getIsDirectory();

            virtualFileInfos.add(virtualFileInfo);
        }

        return virtualFileInfos.toArray(new Messages.VirtualFileInfo[virtualFileInfos.size()]);
    }

    /**
     * Generates a rectangle that is the union of all of the rectangles listed.
     *
     * @param rectangles The rectangles to be 'unioned'
     * @return the union of all of the CoreRectangles listed.
     */
    public static CoreRect union(CoreRect[] rectangles) {
        CoreRect unionedRectangle = new CoreRect();

        for (CoreRect rectangle : rectangles) {
            unionedRectangle = unionedRectangle.union(rectangle);
        }

        return unionedRectangle;
    }

    /**
     * Gets an array of the virtual bounds of an array of monitors, or null, if the given array is null.
     *
     * @param monitorInfos the array of monitors whose virtual bounds should be returned in an array with the same
     *                     ordering
     * @return the array of virtual bounds in an array, or the same value as the argument if null
     */
    public static CoreRect[] getMonitorVirtualBounds(Messages.MonitorInfo[] monitorInfos) {
        if (monitorInfos == null) {
            return null;
        }

        CoreRect[] virtualBoundsArray = new CoreRect[monitorInfos.length];

        for (int i = 0; i < monitorInfos.length; i++) {
            virtualBoundsArray[i] = monitorInfos[i].virtualBounds;
        }

        return virtualBoundsArray;
    }

    /**
     * Returns true if the given filePath if a rooted file path (indicating a known location on the current machine) as
     * opposed to a relative path (indicating a location relative to some parent location passed to the operation).
     *
     * @param filePath the path to test
     * @return true if the path is rooted, false otherwise
     */
    public static boolean isRootedFilePath(String filePath) {
        if (isNullOrEmpty(filePath)) {
            return false;
        }

        if (filePath.startsWith("/") || filePath.startsWith("\\") || filePath.startsWith(File.separator)) {
            return true;
        }

        // check for a drive letter followed by a colon
        return
                filePath.length() >= 2
                        && Character.isLetter(filePath.charAt(0))
                        && filePath.charAt(1) == ':';
    }

    /**
     * Sanitizes an untrusted relative (not rooted) file path by removing empty and ./ segments and throwing an
     * exception if a null character is encountered or if any segment is equal to .. or contains a ':' character. Also
     * replaces any segment separator character (forward or backslash) with the file separator char for the current
     * platform. Both forward and backward slashes are valid segment separators.
     *
     * @param path the path to sanitize
     * @return the sanitized (not null) path
     * @throws SecurityException if the path is null, empty, rooted, contains a null character, a ../ segment or a
     *                           segment containing a colon, or has no segments left
     */
    public static String sanitizeRelativeFilePath(String path) {
        if (isNullOrEmpty(path) || path.indexOf('\u0000') >= 0 || isRootedFilePath(path)) {
            throw new SecurityException();
        }

        StringBuilder builder = new StringBuilder();
        boolean isFirstSegment = true;

        for (String rawSegment : path.split("[/\\\\]")) {
            if (rawSegment.length() == 0 || rawSegment.equals(".")) {
                continue;
            }

            if (rawSegment.equals("..") || rawSegment.indexOf(':') >= 0) {
                throw new SecurityException();
            }

            if (!isFirstSegment) {
                builder.append(File.separatorChar);
            }

            builder.append(rawSegment);
            isFirstSegment = false;
        }

        if (builder.length() == 0) { // nothing but separators and dots
            throw new SecurityException();
        }

        return builder.toString();
    }

    /**
     * Determines if {@code canonicalTestFile} is located inside of {@code canonicalParentFile} by comparing their
     * paths.
     *
     * @param canonicalParentFile a File presumed to be canonical, from {@link java.io.File#getCanonicalFile}
     * @param canonicalTestFile   a File presumed to be canonical, from {@link java.io.File#getCanonicalFile}
     * @return true if testFile is located inside parentFile or is equal to it, else false
     * @throws IOException if an I/O error occurs while canonicalizing the resolved path
     */
    public static boolean isCanonicalFileInsideParent(File canonicalParentFile, File canonicalTestFile) throws IOException {
        String fullParentPath = canonicalParentFile.getPath();
        String fullTestPath = canonicalTestFile.getPath();

        // check the exact match case
        if (fullTestPath.equals(fullParentPath)) {
            return true;
        }

        // make sure the start of the test path matches the parent path + a separator
        String prefix = fullParentPath.endsWith(File.separator)
                ? fullParentPath
                : fullParentPath + File.separator;

        if (!fullTestPath.startsWith(prefix)) {
            return false;
        }

        // make sure the rest of the test path doesn't try to walk back up the directory tree
        String relativeTestPath = fullTestPath.substring(prefix.length());
        if (relativeTestPath.contains(File.separator + ".." + File.separator)
                || relativeTestPath.startsWith(".." + File.separator)) {
            return false;
        }

        // make sure that resolving the relative test path against the canonical parent yields the same result
        return fullTestPath.equals(new File(canonicalParentFile, relativeTestPath).getCanonicalPath());
    }

    /**
     * Canonicalizes a testFile and makes sure it is below the given parentFile (canonicalized first), by using the
     * full path of the canonical parent and test files.
     *
     * @param parentFile the parent File
     * @param testFile   the File to test for containment in parentFile (is canonicalized)
     * @return the canonicalized testFile (not null)
     * @throws IOException if an I/O error occurs while canonicalizing the files
     * @throws SecurityException if testFile was determined not to be located under parentFile
     */
    public static File canonicalizeAndDemandInParentFile(File parentFile, File testFile) throws IOException {
        File canonicalParentFile = parentFile.getCanonicalFile();
        File canonicalTestFile = testFile.getCanonicalFile();

        if (!isCanonicalFileInsideParent(canonicalParentFile, canonicalTestFile)) {
            throw new SecurityException();
        }

        return canonicalTestFile;
    }

    /**
     * Sanitizes a relative file path by using {@link Extensions#sanitizeRelativeFilePath}, and resolves the result
     * relative to the given parentFile, throwing if the actual File does not occur within directory tree under the
     * parent.
     *
     * @param parentFile the parent directory to resolve the path against
     * @param path       the relative path to resolve
     * @return the resolved path
     * @throws IOException if an I/O error occurs while canonicalizing the files
     * @throws SecurityException if the path is not acceptable or the resolved path does not occur within parentFile
     */
    public static File resolveUntrustedPathRelativeToParentFile(File parentFile, String path) throws IOException {
        String sanitizedFilePath = sanitizeRelativeFilePath(path);
        File canonicalParentFile = parentFile.getCanonicalFile();
        File canonicalChildFile = new File(canonicalParentFile, sanitizedFilePath).getCanonicalFile();

        if (!isCanonicalFileInsideParent(canonicalParentFile, canonicalChildFile)) {
            throw new SecurityException();
        }

        return canonicalChildFile;
    }

    /**
     * Gets a value from a map by key, throwing if the value is not the expected type.
     *
     * @param <T>      the value type
     * @param typeMap  the map of arbitrary typed values
     * @param type     the type of the desired value
     * @return the value in the map for key type, cast to type type
     */
    public static <T> T getFromTypeMap(Map<Class<?>, Object> typeMap, Class<T> type) {
        return type.cast(typeMap.get(type));
    }

    /**
     * Gets a message of type messageType from messageMap, mapped by type, or returns a default value, throwing
     * IllegalArgumentException if {@link java.lang.Class#newInstance()} fails.
     *
     * @param <T>         the message type
     * @param messageMap  the map of messages by type
     * @param messageType the type of the message to get
     * @return the message or a default instance
     */
    public static <T> T getFromMessageMapOrDefaultMessage(Map<Class<?>, Object> messageMap, Class<T> messageType) {
        try {
            T message = getFromTypeMap(messageMap, messageType);
            return message == null ? messageType.newInstance() : message;
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Message type must have public default constructor", e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Message type must have public default constructor", e);
        }
    }

    public static String toHexString(byte[] bytes) {
        assertNonNull(bytes);

        StringBuilder builder = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }

        return builder.toString();
    }

    public static String getFingerprint(byte[] bytes) {
        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance(Constants.FingerprintAlgorithmName);

            byte[] hash = md5.digest(bytes);
            byte[] last8Hash = new byte[8];
            System.arraycopy(hash, hash.length - last8Hash.length, last8Hash, 0, last8Hash.length);
            return Extensions.toHexString(last8Hash);
        } catch (NoSuchAlgorithmException e) {
            Constants.ExceptionTraceSource.traceException(e);
            return null;
        }
    }

    public static int ensureFlags(int flags, int flag, boolean on) {
        return on ? flags | flag : flags & ~flag;
    }

    public static boolean areFlagsSet(long flags, long flag) {
        return ((flags & flag) == flag);
    }

    public static void setExecutable(String absolutePath) {
        try {
            new File(absolutePath).setExecutable(true);
        } catch (NoSuchMethodError e) {
            // runtimes without File.setExecutable() get the platform's own way
            OSToolkit.getInstance().fallbackMakeFileExecutable(absolutePath);
        }
    }

    public static void extractZipFile(String filePath, String unzipDirectory) {
        File destinationDirectory = new File(unzipDirectory);
        Extensions.ensureDirectoryExists(destinationDirectory);

        try {
            ZipFile zipFile = new ZipFile(filePath);
            try {
                destinationDirectory.getCanonicalPath();

                for (ZipEntry entry : Collections.list(zipFile.entries())) {
                    String entryName = entry.getName();
                    File entryFile;

                    try {
                        entryFile = resolveUntrustedPathRelativeToParentFile(destinationDirectory, entryName);
                    } catch (SecurityException ex) {
                        throw new SecurityException("Found path-traversal entry: " + entryName + " in zip file: " + filePath);
                    }

                    if (entry.isDirectory()) {
                        ensureDirectoryExists(entryFile);
                    } else {
                        ensureDirectoryExists(entryFile.getParentFile());
                        InputStream entryStream = zipFile.getInputStream(entry);
                        OutputStream fileStream = new FileOutputStream(entryFile);
                        try {
                            writeTo(entryStream, fileStream);
                        } finally {
                            closeQuietly(entryStream);
                            closeQuietly(fileStream);
                        }
                        setExecutable(entryFile.getAbsolutePath());
                    }
                }
            } finally {
                zipFile.close();
            }
        } catch (IOException e) {
            Constants.ExceptionTraceSource.traceException(e);
        }
    }

    public static String formatFileSize(long fileSize, boolean estimate) {
        NumberFormat numberFormat = NumberFormat.getInstance();

        if (fileSize < 0) {
            return "???";
        }

        String fileSizeString = new String();

        if (estimate) {
            // Estimate the transfer size to 2 significant digits by rounding off the fileSize to 2 places and zero-ing out the rest of the digits.
            long divBy = (long) Math.pow(10, Math.floor(Math.log10(fileSize)) - 1);
            if (divBy != 0) {
                fileSize = Math.round((double) fileSize / divBy) * divBy;
            }

            fileSizeString += "~";
        }

        if (fileSize >= 1000000L * 1000 * 10) {
            numberFormat.setMaximumFractionDigits(0);
            fileSizeString += numberFormat.format(((double) fileSize) / 1000000000) + " GB";
        } else if (fileSize >= 1000000L * 1000) {
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMaximumFractionDigits(1);
            fileSizeString += numberFormat.format(((double) fileSize) / 1000000000) + " GB";
        } else if (fileSize >= 10000000) {
            numberFormat.setMaximumFractionDigits(0);
            fileSizeString += numberFormat.format(((double) fileSize) / 1000000) + " MB";
        } else if (fileSize >= 1000000) {
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMaximumFractionDigits(1);
            fileSizeString += numberFormat.format(((double) fileSize) / 1000000) + " MB";
        } else if (fileSize >= 10000) {
            numberFormat.setMaximumFractionDigits(0);
            fileSizeString += numberFormat.format(((double) fileSize) / 1000) + " KB";
        } else if (fileSize >= 1000) {
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMaximumFractionDigits(1);
            fileSizeString += numberFormat.format(((double) fileSize) / 1000) + " KB";
        } else {
            fileSizeString += fileSize + " bytes";
        }

        return fileSizeString;
    }

    // Follows 301, 302 and 303 redirects itself, including ones HttpURLConnection doesn't follow on its own
    public static InputStream openStreamWithHttpRedirects(URL url) throws IOException {
        URLConnection connection = url.openConnection();

        HttpURLConnection httpConnection = as(connection, HttpURLConnection.class);
        if (httpConnection != null
                && (
                httpConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                        || httpConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                        || httpConnection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER
        )) {
            // Resolve the new location against the current URL and recurse
            return openStreamWithHttpRedirects(new URL(url, connection.getHeaderField("Location")));
        }

        return connection.getInputStream();
    }

    /**
     * Copies the blue, green and red bytes of each value in the inputRowRgbPixelData to a set of three consecutive
     * bytes in the outputRowBgrPixelData in B->G->R order.
     *
     * Note that byte values are signed in Java. In order to extract the unsigned byte value, you must call
     * Extensions.toUnsignedByte(byteValue)
     *
     * @param inputRowRgbPixelData a one-dimensional array of packed RGB pixel data to be consumed, a single row
     * @param inputRowRgbPixelDataOffset the offset at which to start reading data for the row in inputRowRgbPixelData
     * @param inputRgbPixelDataRowLength the length of the row in pixels
     * @param outputRowBgrPixelData a one-dimensional array of B, G, R byte triples to be built
     * @param outputRowBgrPixelDataOffset the offset at which to start writing data for the row in outputRowBgrPixelData
     * @param blueLeftShiftBits the number of bit positions to shift the blue value left - typically, 0, 8, or 16
     * @param greenLeftShiftBits the number of bit positions to shift the green value left - typically, 0, 8, or 16
     * @param redLeftShiftBits the number of bit positions to shift the red value left - typically, 0, 8, or 16
     */
    public static void copyRowBGRValuesIntoOutputBuffer(
            int[] inputRowRgbPixelData,
            int inputRowRgbPixelDataOffset,
            int inputRgbPixelDataRowLength,
            byte[] outputRowBgrPixelData,
            int outputRowBgrPixelDataOffset,
            int blueLeftShiftBits,
            int greenLeftShiftBits,
            int redLeftShiftBits) {
        for (int i = 0; i < inputRgbPixelDataRowLength; i++) {
            int pixelValue = inputRowRgbPixelData[inputRowRgbPixelDataOffset++];

            outputRowBgrPixelData[outputRowBgrPixelDataOffset++] = (byte) ((pixelValue >> blueLeftShiftBits) & 0xFF);
            outputRowBgrPixelData[outputRowBgrPixelDataOffset++] = (byte) ((pixelValue >> greenLeftShiftBits) & 0xFF);
            outputRowBgrPixelData[outputRowBgrPixelDataOffset++] = (byte) ((pixelValue >> redLeftShiftBits) & 0xFF);
        }
    }

    /**
     * Copies a set of three consecutive bytes in the inputRowBgrPixelData in B->G->R order to the three lowest-order
     * bytes of each value in the outputRowRgbPixelData.
     *
     * @param inputRowBgrPixelData a one-dimensional array of B, G, R byte triples to be consumed, a single row
     * @param inputRowBgrPixelDataOffset the offset at which to start reading data for the row in inputRowBgrPixelData
     * @param outputRowRgbPixelData a one-dimensional array of packed RGB pixel data to be built
     * @param outputRowRgbPixelDataOffset the offset at which to start writing data for the row in outputRowRgbPixelData
     * @param outputRgbPixelDataRowLength the length of the row in pixels
     * @param blueLeftShiftBits the number of bit positions to shift the blue value left - typically, 0, 8, or 16
     * @param greenLeftShiftBits the number of bit positions to shift the green value left - typically, 0, 8, or 16
     * @param redLeftShiftBits the number of bit positions to shift the red value left - typically, 0, 8, or 16
     */
    public static void copyRowPixelValuesIntoOutputBuffer(
            byte[] inputRowBgrPixelData,
            int inputRowBgrPixelDataOffset,
            int[] outputRowRgbPixelData,
            int outputRowRgbPixelDataOffset,
            int outputRgbPixelDataRowLength,
            int blueLeftShiftBits,
            int greenLeftShiftBits,
            int redLeftShiftBits) {
        for (int i = 0; i < outputRgbPixelDataRowLength; i++) {
            outputRowRgbPixelData[outputRowRgbPixelDataOffset++] =
                    (toUnsignedByte(inputRowBgrPixelData[inputRowBgrPixelDataOffset++]) << blueLeftShiftBits)
                    | (toUnsignedByte(inputRowBgrPixelData[inputRowBgrPixelDataOffset++]) << greenLeftShiftBits)
                    | (toUnsignedByte(inputRowBgrPixelData[inputRowBgrPixelDataOffset++]) << redLeftShiftBits);
        }
    }

    public static void processInputDataToSendWithoutCoder(ByteArraySegment inputData, SingleCallCoder.BufferProvider outputBufferProvider) throws IOException {
        int inputDataOffset = inputData.offset;

        for (int inputDataCount = inputData.count; inputDataCount > 0; ) {
            BufferSegment outputBuffer = outputBufferProvider.borrowByteBuffer();

            int copyCount = Math.min(inputDataCount, outputBuffer.getRemainingCount());
            outputBuffer.writeAndAdvance(inputData.array, inputDataOffset, copyCount);

            outputBufferProvider.returnByteBuffer(outputBuffer);

            inputDataOffset += copyCount;
            inputDataCount -= copyCount;
        }
    }

    public static void processInputDataReceivedWithoutCoder(BufferSegment inputData, BufferSegment outputData) {
        outputData.writeAsMuchAsPossibleAndAdvanceBoth(inputData);
    }

    /**
     * Tries to load the scnative native library, with an optional suffix to its name.
     *
     * @param nativeLibraryNameSuffix optional suffix to the native library name
     * @return true if the library was loaded, false if not
     */
    public static boolean tryLoadNativeLibrary(String nativeLibraryNameSuffix) {
        try {
            System.loadLibrary("scnative" + (isNullOrEmpty(nativeLibraryNameSuffix) ? "" : '_' + nativeLibraryNameSuffix));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void skipBytesFromInputStream(InputStream inputStream, int skipByteCount) throws IOException {
        while (skipByteCount > 0) {
            long skippedByteCount = inputStream.skip(skipByteCount);
            // skip may return 0 before the end too; a read tells the two apart
            if (skippedByteCount == 0) {
                if (inputStream.read() < 0) {
                    throw new EOFException();
                }
                skippedByteCount = 1;
            }
            skipByteCount -= skippedByteCount;
        }
    }

    public static <K, V> K getKeyForValueOrDefaultKey(Map<K, V> keyValueMap, V searchForValue, K defaultKey) {
        for (Map.Entry<K, V> mapEntry : keyValueMap.entrySet()) {
            if (Extensions.equals(searchForValue, mapEntry.getValue())) {
                return mapEntry.getKey();
            }
        }

        return defaultKey;
    }

    public static List<Tuple.TuplePair<Services.ProgramArgumentType, String>> tryGetProgramArgumentTypeAndValueList(String[] mainMethodArgs) {
        List<Tuple.TuplePair<Services.ProgramArgumentType, String>> programArgumentTypeAndValueList = new ArrayList<Tuple.TuplePair<Services.ProgramArgumentType, String>>();

        for (String mainMethodArg : mainMethodArgs) {
            String[] programArgumentTypeAndValue = mainMethodArg.split("=", 2);
            Services.ProgramArgumentType programArgumentType = Extensions.tryParseEnum(Services.ProgramArgumentType.class, programArgumentTypeAndValue[0]);
            if (programArgumentType == null || programArgumentTypeAndValue.length <= 1) {
                return null;
            }
            programArgumentTypeAndValueList.add(Tuple.create(programArgumentType, programArgumentTypeAndValue[1]));
        }

        return programArgumentTypeAndValueList;
    }

    /**
     * Notifies the system of user activity through the OSToolkit, at most once per minute.
     *
     * @param lastNotifySystemActivityMillis the time of the last notification
     * @return the time of the last notification, updated if the system was notified now
     */
    public static long notifySystemOfUserActivity(long lastNotifySystemActivityMillis) {
        if (System.currentTimeMillis() - lastNotifySystemActivityMillis > Constants.NotifySystemActivityIntervalMillis) {
            OSToolkit.getInstance().notifySystemOfUserActivity();
            lastNotifySystemActivityMillis = System.currentTimeMillis();
        }

        return lastNotifySystemActivityMillis;
    }

    /**
     * Cleans a potential filename by removing or replacing invalid or problematic characters.
     *
     * @param fileName the potential filename
     * @return a valid filename (for Windows)
     */
    public static String makeValidFileName(String fileName) {
        for (char c : Constants.IllegalFileNameChars) {
            fileName = fileName.replace(c, '_');
        }

        // remove spaces
        fileName = fileName.replace(" ", "");

        fileName = fileName.trim();

        // remove trailing dots
        fileName = fileName.replaceAll("\\.+$", "");

        return fileName.isEmpty() ? "_" : fileName;
    }

    /**
     * Clears the values of the characters in a character array.
     *
     * @param chars the character array to clear
     */
    public static void clearCharacterArray(char[] chars) {
        Arrays.fill(chars, (char) 0);
    }

    /**
     * Runs a list of throwing runnables in parallel, passing null or the thrown Throwable to a completion procedure
     * as each one completes.
     *
     * Once all procs have completed, one of the Throwables thrown by the procs, if any, is rethrown.
     *
     * @param procs        the list of procedures to run in parallel
     * @param completeProc the procedure to run when each procedure completes
     */
    public static <E extends Throwable> void runParallelSync(
            List<Delegates.ThrowingRunnable<E>> procs,
            Delegates.Consumer<Throwable> completeProc) throws Throwable {
        List<Tuple.TuplePair<Delegates.ThrowingRunnable<E>, boolean[]>> procDatas =
                select(procs, new Delegates.Function<Delegates.ThrowingRunnable<E>, Tuple.TuplePair<Delegates.ThrowingRunnable<E>, boolean[]>>() {
                    public Tuple.TuplePair<Delegates.ThrowingRunnable<E>, boolean[]> apply(Delegates.ThrowingRunnable<E> proc) {
                        return Tuple.create(proc, new boolean[1]);
                    }
                });

        final Object procDatasSyncLock = new Object();

        class Runner implements Delegates.Consumer<Tuple.TuplePair<Delegates.ThrowingRunnable<E>, boolean[]>> {
            private Throwable thrownThrowable;
            private final Object thrownThrowableSyncLock = new Object();

            Runner() {
            }

            public void accept(Tuple.TuplePair<Delegates.ThrowingRunnable<E>, boolean[]> procData) {
                try {
                    procData.getItem1().run();
                    completeProc.accept(null);
                } catch (Throwable thrownThrowable) {
                    completeProc.accept(thrownThrowable);

                    synchronized (thrownThrowableSyncLock) {
                        this.thrownThrowable = thrownThrowable;
                    }
                } finally {
                    synchronized (procDatasSyncLock) {
                        procData.getItem2()[0] = true;
                        procDatasSyncLock.notifyAll();
                    }
                }
            }

            public void throwThrowableIfNotNull() throws Throwable {
                synchronized (thrownThrowableSyncLock) {
                    if (thrownThrowable != null) {
                        throw thrownThrowable;
                    }
                }
            }
        }

        Runner runner = new Runner();

        for (int i = 1; i < procDatas.size(); i++) {
            final Tuple.TuplePair<Delegates.ThrowingRunnable<E>, boolean[]> procData = procDatas.get(i);

            createThread(new Runnable() {
                public void run() {
                    runner.accept(procData);
                }
            }, Thread.currentThread().getName() + i, Thread.NORM_PRIORITY).start();
        }

        if (!procDatas.isEmpty()) {
            runner.accept(procDatas.get(0));
        }

        synchronized (procDatasSyncLock) {
            while (any(procDatas, new Delegates.Predicate<Tuple.TuplePair<Delegates.ThrowingRunnable<E>, boolean[]>>() {
                public boolean test(Tuple.TuplePair<Delegates.ThrowingRunnable<E>, boolean[]> procData) {
                    return !procData.getItem2()[0];
                }
            })) {
                procDatasSyncLock.wait();
            }
        }

        runner.throwThrowableIfNotNull();
    }

    public static <T> Set<T> computeSetDifference(Set<T> x, Set<T> y) {
        Set<T> result = new HashSet<T>(x);
        result.removeAll(y);
        return result;
    }

    /**
     * Tries to create a URI, returning it only if it is an absolute URI. See notes on URI.create() for more details.
     *
     * @param uri     the URI string to use to create a URI
     * @return the absolute URI or null if the specified URI is invalid
     */
    public static URI tryCreateAbsoluteUri(String uri) {
        try {
            URI createdUri = URI.create(uri);
            return createdUri.isAbsolute() ? createdUri : null;
        } catch (Throwable ex) {
            return null;
        }
    }
}
