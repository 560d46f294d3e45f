package me.brarador.plugin.tunnel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Local side of one tunnel stream (a player on the frontend, a route target on the backend): the
 * socket, its output, and a once-only closed flag.
 */
final class LocalStream {
    private final long streamId;
    private final Socket socket;
    private final OutputStream output;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    LocalStream(long streamId, Socket socket) throws IOException {
        this.streamId = streamId;
        this.socket = socket;
        this.output = socket.getOutputStream();
    }

    long streamId() {
        return streamId;
    }

    Socket socket() {
        return socket;
    }

    /**
     * Returns true only for the first caller, so close handling runs once.
     */
    boolean markClosed() {
        return closed.compareAndSet(false, true);
    }

    boolean isClosed() {
        return closed.get();
    }

    void write(byte[] payload) throws IOException {
        // Serializes writes on the output so payloads never interleave. Each payload is flushed
        // immediately.
        synchronized (output) {
            output.write(payload);
            output.flush();
        }
    }

    void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
