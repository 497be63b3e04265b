package com.zalsalor;

import java.io.IOException;

public class DeflateEncoder extends SingleCallCoder {
    public DeflateEncoder(int level, int strategy, boolean nowrap) {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    @Override
    public void process(ByteArraySegment input, BufferProvider output) throws IOException {
        throw new UnsupportedOperationException("comes with issue 5");
    }

    public void close() {
    }
}
