package com.zalsalor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MessageSerializer {
    private static final MessageSerializer instance = new MessageSerializer();

    public static MessageSerializer getInstance() {
        return instance;
    }

    public Object deserialize(DataInput reader, Class<?> requireBaseClass) throws IOException {
        throw new UnsupportedOperationException("comes with issue 3");
    }

    public void serialize(DataOutput writer, Object message) throws IOException {
        throw new UnsupportedOperationException("comes with issue 3");
    }
}
