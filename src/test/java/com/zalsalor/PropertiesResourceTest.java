package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesResourceTest {
    private final Map<String, String> saved = new HashMap<>();

    private void set(String key, String value) {
        if (!saved.containsKey(key))
            saved.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @AfterEach
    void restore() {
        saved.forEach((key, value) -> {
            if (value == null)
                System.clearProperty(key);
            else
                System.setProperty(key, value);
        });
    }

    private static String base64Deflated(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            deflater.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return "base64Deflated:" + Base64.encode(bytes.toByteArray());
    }

    private static String read(String name) throws IOException {
        try (InputStream stream = Properties.openResourceStream(name)) {
            return stream == null ? null : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void chunkedPropertiesAreJoinedAndInflated() throws IOException {
        String value = base64Deflated("chunked resource text, long enough to split");
        int half = value.length() / 2;
        set("resource://prop.txt/0", value.substring(0, half));
        set("jnlp.resource://prop.txt/1", value.substring(half)); // the jnlp. form counts as well

        assertEquals("chunked resource text, long enough to split", read("prop.txt"));
        assertTrue(Properties.getResourceNames().contains("prop.txt"));

        set("resource://other.txt", "plain:not deflated");
        assertNull(read("other.txt"));
    }

    @Test
    void attachmentsServeNamesWithoutProperties() throws IOException {
        set("zalsalor.attachments", "first.txt," + base64Deflated("one") + ";broken;second.txt," + base64Deflated("two"));

        assertEquals("two", read("second.txt"));
        assertEquals("one", read("first.txt"));
        assertNull(read("missing.txt"));
        assertTrue(Properties.getResourceNames().containsAll(java.util.List.of("first.txt", "second.txt")));
    }

    @Test
    void filePathFormatComesFirstAndFallsBack(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("file.txt.res"), "from file");
        set("zalsalor.client.resource.file.path.format", dir + "/{0}.res");
        set("resource://file.txt", base64Deflated("from property"));
        set("resource://only.txt", base64Deflated("only property"));

        assertEquals("from file", read("file.txt"));
        assertEquals("only property", read("only.txt"));
    }
}
