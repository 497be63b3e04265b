package com.zalsalor;

import java.io.Closeable;

public abstract class ScreenCodec extends BufferStream implements Closeable {
    public static ScreenCodec createDecoder(BufferStream.Listener listener, Messages.ScreenCodecID codecID) {
        throw new UnsupportedOperationException("comes with issue 4");
    }

    public abstract void process(BitmapData bitmapData);
}
