package com.zalsalor;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the streams that the peer serves through the session: it asks for data with
 * RequestVirtualStreamDataMessage, keeping Constants.VirtualStreamMinBytesAhead to
 * VirtualStreamRequestBytesAhead bytes asked for ahead of the reader, takes the
 * VirtualStreamDataMessages that come back (an empty one ends the stream) and releases the stream
 * with ReleaseVirtualStreamMessage.
 */
public class SessionVirtualStreamReceiver implements VirtualStreamReceiver {
    private final Services.MessagePreparerListener messagePreparerListener;
    private final Map<UUID, PulledStream> streams = new ConcurrentHashMap<UUID, PulledStream>();

    public SessionVirtualStreamReceiver(Services.MessagePreparerListener messagePreparerListener) {
        this.messagePreparerListener = messagePreparerListener;
    }

    public InputStream openReadStream(UUID streamID) {
        PulledStream stream = new PulledStream(streamID);
        streams.put(streamID, stream);
        stream.requestMore();
        return stream;
    }

    public void releaseStream(UUID streamID) {
        streams.remove(streamID);
        messagePreparerListener.messageReady(new Messages.ReleaseVirtualStreamMessage(streamID));
    }

    /**
     * Takes data that the peer sent for an open stream.
     */
    public void receiveData(Messages.VirtualStreamDataMessage message) {
        PulledStream stream = streams.get(message.streamID);
        if (stream != null)
            stream.add(message.data);
    }

    private class PulledStream extends InputStream {
        private final UUID streamID;
        private final LinkedList<ByteArraySegment> segments = new LinkedList<ByteArraySegment>();
        private long position, requestedPosition;
        private boolean ended;

        PulledStream(UUID streamID) {
            this.streamID = streamID;
        }

        synchronized void add(ByteArraySegment data) {
            if (data == null || data.count == 0)
                ended = true;
            else
                segments.add(new ByteArraySegment(data.toArray()));
            notifyAll();
        }

        void requestMore() {
            requestedPosition = position + Constants.VirtualStreamRequestBytesAhead;
            messagePreparerListener.messageReady(new Messages.RequestVirtualStreamDataMessage(streamID, requestedPosition));
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            long deadline = System.currentTimeMillis() + Constants.VirtualStreamReadTimeoutMilliseconds;
            while (segments.isEmpty() && !ended) {
                long remainingMilliseconds = deadline - System.currentTimeMillis();
                if (remainingMilliseconds <= 0)
                    throw new IOException("No data for virtual stream " + streamID + " within " + Constants.VirtualStreamReadTimeoutMilliseconds + " ms");
                try {
                    wait(remainingMilliseconds);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (segments.isEmpty())
                return -1;

            ByteArraySegment segment = segments.getFirst();
            int count = Math.min(length, segment.count);
            System.arraycopy(segment.array, segment.offset, buffer, offset, count);
            segment.offset += count;
            segment.count -= count;
            if (segment.count == 0)
                segments.removeFirst();
            position += count;
            if (!ended && requestedPosition - position < Constants.VirtualStreamMinBytesAhead)
                requestMore();
            return count;
        }
    }
}
