package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtensionsRulesTest {
    @TempDir
    Path dir;

    @Test
    void untrustedPathsMustStayInsideTheParent() throws IOException {
        File parent = dir.resolve("parent").toFile();
        parent.mkdir();
        assertEquals(new File(parent.getCanonicalFile(), "a" + File.separator + "b"),
            Extensions.resolveUntrustedPathRelativeToParentFile(parent, "./a\\\\b/"));

        for (String path : new String[] { "../x", "a/../../x", "a/..", "/etc/passwd", "\\x", "C:x", "a/b:c", "a\u0000b", "./", "" })
            assertThrows(SecurityException.class, () -> Extensions.resolveUntrustedPathRelativeToParentFile(parent, path), path);

        Files.createSymbolicLink(parent.toPath().resolve("link"), dir);
        assertThrows(SecurityException.class, () -> Extensions.resolveUntrustedPathRelativeToParentFile(parent, "link/x"));
    }

    private File zip(String... entryNames) throws IOException {
        File file = Files.createTempFile(dir, "z", ".zip").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : entryNames) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    void zipEntriesThatClimbOutAreRefused() throws IOException {
        Path out = dir.resolve("out");
        Extensions.extractZipFile(zip("d/", "d/e.txt").getPath(), out.toString());
        assertEquals("d/e.txt", Files.readString(out.resolve("d/e.txt")));

        String evil = zip("../evil.txt").getPath();
        assertThrows(SecurityException.class, () -> Extensions.extractZipFile(evil, out.toString()));
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }

    @Test
    void queryStringsRoundTrip() {
        HashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("a b", "x&y=z");
        parameters.put("é", "");
        HashMap<String, ArrayList<String>> decoded = Extensions.decodeQueryString("?" + Extensions.encodeQueryString(parameters) + "&a+b=2&flag");

        assertEquals(List.of("x&y=z", "2"), decoded.get("a b"));
        assertEquals(List.of(""), decoded.get("é"));
        assertEquals(List.of(""), decoded.get("flag"));
        assertEquals("x&y=z", Extensions.getSingleValue(decoded, "a b"));
    }

    @Test
    void sevenBitIntegersRoundTrip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(bytes);
        Extensions.write7BitEncodedInt(writer, 300);
        assertArrayEquals(new byte[] { (byte) 0xAC, 0x02 }, bytes.toByteArray());

        int[] ints = { 0, 127, 128, Integer.MAX_VALUE, -1, Integer.MIN_VALUE };
        long[] longs = { 0, 1L << 35, Long.MAX_VALUE, -1, Long.MIN_VALUE };
        for (int value : ints)
            Extensions.write7BitEncodedInt(writer, value);
        for (long value : longs)
            Extensions.write7BitEncodedLong(writer, value);

        DataInputStream reader = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(300, Extensions.read7BitEncodedInt(reader));
        for (int value : ints)
            assertEquals(value, Extensions.read7BitEncodedInt(reader));
        for (long value : longs)
            assertEquals(value, Extensions.read7BitEncodedLong(reader));
        assertEquals(0, reader.available());
    }

    @Test
    void uuidIsWrittenInProtocolByteOrder() throws IOException {
        UUID uuid = UUID.fromString("12345678-9abc-def0-0123-456789abcdef");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Extensions.writeUUID(new DataOutputStream(bytes), uuid);

        assertEquals("78563412bc9af0de0123456789abcdef", Extensions.toHexString(bytes.toByteArray()).toLowerCase(Locale.ROOT));
        assertEquals(uuid, Extensions.readUUID(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }

    @Test
    void deriveKeysSlicesTheChainedHmacStream() throws Exception {
        byte[] secret = new byte[32], client = new byte[32], server = new byte[32];
        Arrays.fill(secret, (byte) 1);
        Arrays.fill(client, (byte) 2);
        Arrays.fill(server, (byte) 3);
        KeySet keys = Extensions.deriveKeys(secret, client, server);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] first = mac.doFinal(Extensions.concatenateByteArrays(client, server));
        byte[] second = mac.doFinal(first);
        byte[] third = mac.doFinal(second);
        byte[] stream = Extensions.concatenateByteArrays(Extensions.concatenateByteArrays(first, second), third);

        assertArrayEquals(Arrays.copyOfRange(stream, 0, 32), keys.clientWriteKey);
        assertArrayEquals(Arrays.copyOfRange(stream, 32, 64), keys.serverWriteKey);
        assertArrayEquals(Arrays.copyOfRange(stream, 64, 80), keys.clientWriteInitializationVector);
        assertArrayEquals(Arrays.copyOfRange(stream, 80, 96), keys.serverWriteInitializationVector);
        assertThrows(IllegalArgumentException.class, () -> Extensions.deriveKeys(secret, new byte[31], server));
    }

    @Test
    void sizesAndDurationsAreFormatted() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            assertEquals("999 bytes", Extensions.formatFileSize(999, false));
            assertEquals("1.5 KB", Extensions.formatFileSize(1500, false));
            assertEquals("15 KB", Extensions.formatFileSize(15_000, false));
            assertEquals("1.5 MB", Extensions.formatFileSize(1_500_000, false));
            assertEquals("15 MB", Extensions.formatFileSize(15_000_000, false));
            assertEquals("1.5 GB", Extensions.formatFileSize(1_500_000_000L, false));
            assertEquals("15 GB", Extensions.formatFileSize(15_000_000_000L, false));
            assertEquals("~1.2 KB", Extensions.formatFileSize(1234, true));
            assertEquals("~3.5 MB", Extensions.formatFileSize(3_456_789, true));
            assertEquals("~0 bytes", Extensions.formatFileSize(0, true));
            assertEquals("???", Extensions.formatFileSize(-1, false));
        } finally {
            Locale.setDefault(locale);
        }

        assertEquals("1d 1h 1m", Extensions.toDurationString(((24 + 1) * 60 + 1) * 60_000L + 1000));
        assertEquals("2h 0m", Extensions.toDurationString(2 * 3_600_000L + 59_000));
        assertEquals("0m 59s", Extensions.toDurationString(59_999));
        assertEquals("???", Extensions.toDurationString(-1));
    }

    @Test
    void runParallelSyncWaitsForAllAndRethrows() {
        List<String> completions = Collections.synchronizedList(new ArrayList<>());
        List<String> threads = Collections.synchronizedList(new ArrayList<>());
        IllegalStateException failure = new IllegalStateException("second fails");
        List<Delegates.ThrowingRunnable<RuntimeException>> procs = List.of(
            () -> threads.add(Thread.currentThread().getName()),
            () -> { threads.add(Thread.currentThread().getName()); throw failure; },
            () -> { Extensions.sleepQuietly(100); threads.add(Thread.currentThread().getName()); });

        Throwable thrown = assertThrows(Throwable.class, () -> Extensions.runParallelSync(procs, t -> completions.add(t == null ? "ok" : t.getMessage())));

        assertSame(failure, thrown);
        assertEquals(3, threads.size());
        assertEquals(3, threads.stream().distinct().count());
        assertEquals(List.of("ok", "ok", "second fails"), completions.stream().sorted().toList());
    }
}
