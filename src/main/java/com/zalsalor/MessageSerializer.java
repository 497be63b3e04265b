/*
 * A reflection-driven codec for the message classes nested in Messages. The singleton builds a
 * code-to-class table once; serialize writes the code and walks the fields through writeObject and
 * writeValue, and deserialize looks the code up, checks an optional base class and rebuilds the
 * object through readObject and readValue. The write and read branches mirror each other type by
 * type, so a type added to one must be added to the other in the same order, and both sides depend
 * on getOrderedPublicFields yielding the same field order. Unhandled reference types recurse as
 * nested field lists.
 */
package com.zalsalor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Writes and reads the messages nested in Messages: the @Message byte, then the public fields in
 * Extensions.getOrderedPublicFields order; each reference-typed value starts with a 0 (null) or 1
 * byte.
 */
public class MessageSerializer {
    private static final MessageSerializer instance = new MessageSerializer();

    private final Map<Integer, Class<?>> messageClasses = new HashMap<Integer, Class<?>>();

    private MessageSerializer() {
        // Only classes declared directly in Messages are scanned, so a message class elsewhere
        // cannot be deserialized.
        for (Class<?> type : Messages.class.getDeclaredClasses()) {
            Message message = type.getAnnotation(Message.class);
            // Codes are narrowed to signed bytes to match what readByte returns, e.g. 200 is
            // stored as -56; a duplicate code replaces the earlier entry.
            if (message != null)
                messageClasses.put((int) (byte) message.value(), type);
        }
    }

    public static MessageSerializer getInstance() {
        return instance;
    }

    public Object deserialize(DataInput reader, Class<?> requireBaseClass) throws IOException {
        int messageID = reader.readByte();
        Class<?> type = messageClasses.get(messageID);
        if (type == null)
            throw new IOException("Unknown message " + messageID);
        // The base-class check runs before any field is read, so a wrong type fails without
        // consuming the body.
        if (requireBaseClass != null && !requireBaseClass.isAssignableFrom(type))
            throw new IOException(type.getSimpleName() + " is not a " + requireBaseClass.getSimpleName());
        return readObject(reader, type);
    }

    public void serialize(DataOutput writer, Object message) throws IOException {
        Message annotation = message.getClass().getAnnotation(Message.class);
        if (annotation == null)
            throw new IOException(message.getClass().getName() + " is not a message");
        // writeByte keeps the low 8 bits, the same value the constructor narrowed to.
        writer.writeByte(annotation.value());
        writeObject(writer, message.getClass(), message);
    }

    /**
     * The annotation wins; otherwise the declared type's first type argument is used, e.g.
     * EnumSet<FileAction> gives FileAction, and a raw type gives null, so an EnumSet field needs
     * one of the two to be read back.
     */
    private static Class<?> getEnumType(Field field) {
        GenericMessageProperty property = field.getAnnotation(GenericMessageProperty.class);
        if (property != null)
            return property.typeArgument();
        if (field.getGenericType() instanceof ParameterizedType)
            return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        return null;
    }

    private void writeObject(DataOutput writer, Class<?> type, Object value) throws IOException {
        try {
            for (Field field : Extensions.getOrderedPublicFields(type)) {
                // Static fields are skipped, so constants are never sent.
                if (!Modifier.isStatic(field.getModifiers()))
                    writeValue(writer, field.getType(), getEnumType(field), field.get(value));
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    private Object readObject(DataInput reader, Class<?> type) throws IOException {
        try {
            // The object is built first and then filled, so constructors see only default
            // arguments.
            Object value = newInstance(type);
            for (Field field : Extensions.getOrderedPublicFields(type)) {
                if (!Modifier.isStatic(field.getModifiers()))
                    field.set(value, readValue(reader, field.getType(), getEnumType(field)));
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Uses the no-argument constructor, or else the first one with default arguments; the fields
     * are set afterwards.
     */
    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getConstructors()[0];
        for (Constructor<?> candidate : type.getConstructors()) {
            if (candidate.getParameterCount() == 0)
                constructor = candidate;
        }
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> parameterType = constructor.getParameterTypes()[i];
            // Primitive parameters get their zero value from a fresh one-element array, e.g. 0 for
            // int or false for boolean; reference parameters stay null.
            if (parameterType.isPrimitive())
                arguments[i] = Array.get(Array.newInstance(parameterType, 1), 0);
        }
        return constructor.newInstance(arguments);
    }

    private void writeValue(DataOutput writer, Class<?> type, Class<?> enumType, Object value) throws IOException {
        // Primitives are boxed to their wrapper type so one branch chain serves both, and they get
        // no presence byte since they cannot be null.
        if (type.isPrimitive())
            type = MethodType.methodType(type).wrap().returnType();
        else {
            writer.writeByte(value == null ? 0 : 1);
            if (value == null)
                return;
        }
        if (type == Integer.class)
            writer.writeInt((Integer) value);
        else if (type == Long.class)
            writer.writeLong((Long) value);
        else if (type == Boolean.class)
            writer.writeBoolean((Boolean) value);
        else if (type == Short.class)
            writer.writeShort((Short) value);
        else if (type == Double.class)
            writer.writeDouble((Double) value);
        else if (type == Float.class)
            writer.writeFloat((Float) value);
        else if (type == String.class) {
            // The prefix counts UTF-8 bytes, not characters: "é" is one character but goes out as
            // a prefix of 2 followed by 2 bytes.
            byte[] bytes = ((String) value).getBytes(Constants.CharsetUTF8);
            Extensions.write7BitEncodedInt(writer, bytes.length);
            writer.write(bytes);
        } else if (type == UUID.class)
            Extensions.writeUUID(writer, (UUID) value);
        else if (type == Date.class)
            writer.writeLong(((Date) value).getTime());
        else if (type == ByteArraySegment.class) {
            ByteArraySegment segment = (ByteArraySegment) value;
            // Only count bytes from the segment's offset are sent, not its whole backing array.
            Extensions.write7BitEncodedInt(writer, segment.count);
            writer.write(segment.array, segment.offset, segment.count);
        } else if (type.isEnum())
            Extensions.write7BitEncodedInt(writer, value instanceof CustomIntValuedEnum ? ((CustomIntValuedEnum) value).getIntValue() : ((Enum<?>) value).ordinal());
        else if (type == EnumSet.class) {
            // Each member sets the bit at its ordinal, e.g. ordinals 0 and 3 give 9; Java masks
            // long shift counts to six bits, so ordinal 64 would reuse bit 0.
            long mask = 0;
            for (Object item : (EnumSet<?>) value)
                mask |= 1L << ((Enum<?>) item).ordinal();
            Extensions.write7BitEncodedLong(writer, mask);
        } else if (type == java.util.Properties.class) {
            java.util.Properties properties = (java.util.Properties) value;
            // stringPropertyNames includes names from defaults, so defaults go out as ordinary
            // entries and arrive as plain properties.
            Extensions.write7BitEncodedInt(writer, properties.stringPropertyNames().size());
            for (String name : properties.stringPropertyNames()) {
                writeValue(writer, String.class, null, name);
                writeValue(writer, String.class, null, properties.getProperty(name));
            }
        } else if (type.isArray()) {
            // The field's enum type is passed to each element, so an array of EnumSets still
            // decodes.
            int length = Array.getLength(value);
            Extensions.write7BitEncodedInt(writer, length);
            for (int i = 0; i < length; i++)
                writeValue(writer, type.getComponentType(), enumType, Array.get(value, i));
        } else
            writeObject(writer, type, value);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object readValue(DataInput reader, Class<?> type, Class<?> enumType) throws IOException {
        // Mirrors writeValue: primitives read no presence byte, and a 0 byte returns null before
        // any content is read.
        if (type.isPrimitive())
            type = MethodType.methodType(type).wrap().returnType();
        else if (reader.readByte() == 0)
            return null;
        if (type == Integer.class)
            return reader.readInt();
        else if (type == Long.class)
            return reader.readLong();
        else if (type == Boolean.class)
            return reader.readBoolean();
        else if (type == Short.class)
            return reader.readShort();
        else if (type == Double.class)
            return reader.readDouble();
        else if (type == Float.class)
            return reader.readFloat();
        else if (type == String.class) {
            byte[] bytes = new byte[Extensions.read7BitEncodedInt(reader)];
            reader.readFully(bytes);
            return new String(bytes, Constants.CharsetUTF8);
        } else if (type == UUID.class)
            return Extensions.readUUID(reader);
        else if (type == Date.class)
            return new Date(reader.readLong());
        else if (type == ByteArraySegment.class) {
            // readFully throws EOFException if the input ends before the segment's array is
            // filled.
            ByteArraySegment segment = ByteArraySegment.createInstance(Extensions.read7BitEncodedInt(reader));
            reader.readFully(segment.array);
            return segment;
        } else if (type.isEnum()) {
            // Constants match by their custom int when they implement CustomIntValuedEnum, else by
            // ordinal; an unmatched number fails rather than returning null.
            int value = Extensions.read7BitEncodedInt(reader);
            for (Object constant : type.getEnumConstants()) {
                if (constant instanceof CustomIntValuedEnum ? ((CustomIntValuedEnum) constant).getIntValue() == value : ((Enum<?>) constant).ordinal() == value)
                    return constant;
            }
            throw new IOException("Unknown " + type.getSimpleName() + " value " + value);
        } else if (type == EnumSet.class) {
            long mask = Extensions.read7BitEncodedLong(reader);
            // Each constant whose ordinal bit is set is added; set bits with no constant are
            // ignored.
            EnumSet set = EnumSet.noneOf((Class<Enum>) enumType);
            for (Object constant : enumType.getEnumConstants()) {
                if ((mask & (1L << ((Enum<?>) constant).ordinal())) != 0)
                    set.add(constant);
            }
            return set;
        } else if (type == java.util.Properties.class) {
            java.util.Properties properties = new java.util.Properties();
            for (int i = Extensions.read7BitEncodedInt(reader); i > 0; i--)
                properties.setProperty((String) readValue(reader, String.class, null), (String) readValue(reader, String.class, null));
            return properties;
        } else if (type.isArray()) {
            // The array is allocated at the length read from the input before any element is read.
            Object array = Array.newInstance(type.getComponentType(), Extensions.read7BitEncodedInt(reader));
            for (int i = 0; i < Array.getLength(array); i++)
                Array.set(array, i, readValue(reader, type.getComponentType(), enumType));
            return array;
        }
        // Anything else is read as a nested object through the same construct-then-fill path as a
        // top-level message.
        return readObject(reader, type);
    }
}
