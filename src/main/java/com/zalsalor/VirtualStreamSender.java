package com.zalsalor;

import java.io.InputStream;
import java.util.UUID;

/**
 * Serves streams to the peer under the ids it hands out.
 */
public interface VirtualStreamSender {
    UUID registerVirtualStream(Lazy<InputStream> stream);
}
