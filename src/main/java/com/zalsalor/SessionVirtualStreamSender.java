package com.zalsalor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves registered streams to the peer through the session: each RequestVirtualStreamDataMessage
 * is answered with VirtualStreamDataMessages of at most Constants.DataMessagePayloadSize bytes up
 * to the requested position, and an empty one at the end of the stream; a
 * ReleaseVirtualStreamMessage closes the stream. Requests are served in order on one thread.
 */
public class SessionVirtualStreamSender implements VirtualStreamSender {
    private final Services.MessagePreparerListener messagePreparerListener;
    private final Map<UUID, ServedStream> streams = new ConcurrentHashMap<UUID, ServedStream>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            return Extensions.createThread(runnable, "VirtualStreamSender", Thread.NORM_PRIORITY);
        }
    });

    public SessionVirtualStreamSender(Services.MessagePreparerListener messagePreparerListener) {
        this.messagePreparerListener = messagePreparerListener;
    }

    public UUID registerVirtualStream(Lazy<InputStream> stream) {
        UUID streamID = UUID.randomUUID();
        streams.put(streamID, new ServedStream(stream));
        return streamID;
    }

    /**
     * Answers the peer's request or release of a registered stream.
     */
    public void serve(final Messages.VirtualStreamControlMessage message) {
        executor.execute(new Runnable() {
            public void run() {
                if (message instanceof Messages.ReleaseVirtualStreamMessage) {
                    ServedStream stream = streams.remove(message.streamID);
                    if (stream != null)
                        Extensions.closeQuietly(stream.stream.get());
                } else {
                    ServedStream stream = streams.get(message.streamID);
                    if (stream != null)
                        stream.sendUntil(message.streamID, ((Messages.RequestVirtualStreamDataMessage) message).requestedPosition);
                }
            }
        });
    }

    private class ServedStream {
        private final Lazy<InputStream> stream;
        private long position;
        private boolean ended;

        ServedStream(Lazy<InputStream> stream) {
            this.stream = stream;
        }

        void sendUntil(UUID streamID, long requestedPosition) {
            byte[] buffer = new byte[Constants.DataMessagePayloadSize];
            while (!ended && position < requestedPosition) {
                int count;
                try {
                    // A stream that cannot be opened or read sends nothing more, and the
                    // receiver's read times out rather than taking a cut file as whole.
                    if (stream.get() == null)
                        throw new IOException("Virtual stream " + streamID + " cannot be opened");
                    count = stream.get().read(buffer, 0, (int) Math.min(buffer.length, requestedPosition - position));
                } catch (IOException e) {
                    Constants.ExceptionTraceSource.traceException(e);
                    ended = true;
                    return;
                }
                ended = count < 0;
                position += Math.max(count, 0);
                messagePreparerListener.messageReady(new Messages.VirtualStreamDataMessage(streamID, new ByteArraySegment(Arrays.copyOf(buffer, Math.max(count, 0)))));
            }
        }
    }
}
