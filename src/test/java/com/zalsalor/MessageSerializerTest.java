/*
 * Round-trips every nested class of Messages that carries the Message annotation through
 * MessageSerializer, filling its public fields by reflection with non-default samples and
 * comparing a recursive text description of the original and the copy. Two further tests pin the
 * exact bytes of two messages and check that deserialize rejects an unknown id, refuses a message
 * outside the required base class with a plain IOException while still accepting a PingMessage,
 * and reports empty input as an EOFException.
 */
package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MessageSerializerTest {
    /**
     * Writing into an in-memory buffer lets the tests return and compare the exact bytes.
     */
    private static byte[] serialize(Object message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MessageSerializer.getInstance().serialize(new DataOutputStream(bytes), message);
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] bytes, Class<?> requireBaseClass) throws IOException {
        return MessageSerializer.getInstance().deserialize(new DataInputStream(new ByteArrayInputStream(bytes)), requireBaseClass);
    }

    /** A value of the type that differs from its default: the last enum constant, one array element, and so on. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object sample(Class<?> type, Field field, int depth) throws Exception {
        if (type == int.class || type == Integer.class)
            return -1234567;
        if (type == Long.class)
            return Long.MIN_VALUE + 5;
        if (type == Boolean.class)
            return true;
        // Because every field gets a non-default value, a field the serializer dropped would read
        // back differently and fail the comparison; the é also makes the string exercise
        // multi-byte UTF-8.
        if (type == String.class)
            return "héllo " + type.getSimpleName();
        if (type == UUID.class)
            return UUID.randomUUID();
        if (type == Date.class)
            return new Date(1234567890123L);
        if (type == ByteArraySegment.class)
            return new ByteArraySegment(new byte[] { 0, -1, 7 });
        // With two or more constants, the last one differs from the first.
        if (type.isEnum())
            return type.getEnumConstants()[type.getEnumConstants().length - 1];
        if (type == EnumSet.class) {
            // The element type is read from the field's generic declaration because the EnumSet
            // class object does not carry it, so this branch needs a non-null field.
            Class enumType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            Object[] constants = enumType.getEnumConstants();
            return EnumSet.of((Enum) constants[0], (Enum) constants[constants.length - 1]);
        }
        if (type == java.util.Properties.class) {
            java.util.Properties properties = new java.util.Properties();
            properties.setProperty("name", "value");
            return properties;
        }
        // Leaf types are handled before this check, so past depth 3 only arrays and objects become
        // null.
        if (depth > 3)
            return null; // ToolboxItem holds ToolboxItems
        if (type.isArray()) {
            // Element 0 stays null and element 1 holds a sample, so the array carries both an
            // absent and a present element.
            Object array = Array.newInstance(type.getComponentType(), 2);
            Array.set(array, 1, sample(type.getComponentType(), field, depth + 1));
            return array;
        }
        // SetMonitorResolutionMessage is built with its two-argument constructor and nulls, while
        // every other type goes through getConstructor, which throws if there is no public
        // no-argument constructor.
        Object value = type == Messages.SetMonitorResolutionMessage.class ? new Messages.SetMonitorResolutionMessage(null, null) : type.getConstructor().newInstance();
        // Only public fields, in the order Extensions.getOrderedPublicFields returns, are filled,
        // and static fields are skipped because they belong to the class rather than the message.
        for (Field f : Extensions.getOrderedPublicFields(type)) {
            if (!Modifier.isStatic(f.getModifiers()))
                f.set(value, sample(f.getType(), f, depth + 1));
        }
        return value;
    }

    /** The values of every field, nested objects and arrays included. */
    private static String describe(Object value) throws IllegalAccessException {
        // These leaf values are printed with String.valueOf; EnumSet and Properties print their
        // contents that way.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean ||
                value instanceof UUID || value instanceof Date || value instanceof Enum || value instanceof EnumSet ||
                value instanceof java.util.Properties)
            return String.valueOf(value);
        // A segment is printed by its bytes because deserialize builds a new segment object.
        if (value instanceof ByteArraySegment)
            return java.util.Arrays.toString(((ByteArraySegment) value).toArray());
        // Objects and arrays are printed as their simple class name with their elements or fields
        // inside braces, so a change of nested type also changes the text.
        StringBuilder text = new StringBuilder(value.getClass().getSimpleName()).append('{');
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++)
                text.append(describe(Array.get(value, i))).append(',');
        } else {
            for (Field field : Extensions.getOrderedPublicFields(value.getClass())) {
                if (!Modifier.isStatic(field.getModifiers()))
                    text.append(field.getName()).append('=').append(describe(field.get(value))).append(',');
            }
        }
        return text.append('}').toString();
    }

    @Test
    void everyMessageSurvivesTheRoundTrip() throws Exception {
        int messageCount = 0;
        // The loop counts only annotated nested classes, and the final check requires more than
        // 100 of them, so a scan that finds too few classes fails.
        for (Class<?> type : Messages.class.getDeclaredClasses()) {
            if (type.getAnnotation(Message.class) == null)
                continue;
            Object message = sample(type, null, 0);
            Object copy = deserialize(serialize(message), null);
            // The copy must be exactly the original class, not a subclass or base class.
            assertEquals(type, copy.getClass());
            assertEquals(describe(message), describe(copy), type.getSimpleName());
            messageCount++;
        }
        assertTrue(messageCount > 100);
    }

    @Test
    void writesTheWireFormat() throws Exception {
        Messages.ConsentResponseMessage message = new Messages.ConsentResponseMessage(null, true);
        // the id, then connectionID (null), then consentOrRefuse (present, true)
        assertArrayEquals(new byte[] { 83, 0, 1, 1 }, serialize(message));
        // a string is its UTF-8 byte count and bytes
        assertArrayEquals(new byte[] { 23, 1, 2, (byte) 0xC3, (byte) 0xA9 }, serialize(new Messages.ClientChatMessage("é")));
    }

    @Test
    void refusesUnknownAndUnwantedMessagesAndReportsTheEnd() throws Exception {
        // A lone zero byte is not accepted as a message id, so deserialize throws.
        assertThrows(IOException.class, () -> deserialize(new byte[] { 0 }, null));
        byte[] chat = serialize(new Messages.ClientChatMessage());
        IOException refused = assertThrows(IOException.class, () -> deserialize(chat, Messages.HandshakeMessage.class));
        // The refusal must not be an EOFException, which keeps it distinct from the end-of-input
        // case below.
        assertFalse(refused instanceof EOFException);
        // A PingMessage is accepted even when HandshakeMessage is the required base class.
        assertInstanceOf(Messages.PingMessage.class, deserialize(serialize(new Messages.PingMessage()), Messages.HandshakeMessage.class));
        assertThrows(EOFException.class, () -> deserialize(new byte[0], null));
    }
}
