package com.zalsalor;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Reads streams that the peer serves.
 */
public interface VirtualStreamReceiver {
    InputStream openReadStream(UUID streamID) throws IOException;

    void releaseStream(UUID streamID);
}
