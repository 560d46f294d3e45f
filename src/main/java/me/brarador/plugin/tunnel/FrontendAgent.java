/*
 * Runs the frontend side of the tunnel. A listener built by TlsSocketFactory accepts backend
 * agents, checks each one with a HELLO, challenge and keyed-response handshake, and keeps one
 * FrontendTunnel per authenticated node name. Each configured route binds its own plain listener,
 * and every player socket it accepts becomes a numbered stream on the tunnel chosen for that
 * route. start and close are each guarded by the running flag, so a repeated call does nothing.
 * Each tunnel runs its frame read loop on its handler thread, a pump task per stream, and a
 * scheduled heartbeat. The shared activeTunnels map and lastEvent string feed status.
 */
package me.brarador.plugin.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.brarador.common.AgentConfig;
import me.brarador.common.AuthPayloads;
import me.brarador.common.Frame;
import me.brarador.common.FrameCodec;
import me.brarador.common.FrameType;
import me.brarador.common.ProtocolException;
import me.brarador.common.StreamOpenPayload;

public final class FrontendAgent implements ManagedAgent {
    private static final Logger LOGGER = Logger.getLogger(FrontendAgent.class.getName());

    private final AgentConfig config;
    /**
     * Every accept loop, backend handler and stream pump runs as its own task here, so a blocking
     * read ties up only its own thread; close interrupts them all through shutdownNow.
     */
    private final ExecutorService executor = Executors.newThreadPerTaskExecutor(new NamedThreadFactory("brarador-frontend", true));
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Keyed by the node name from the backend's HELLO. A newer tunnel for the same name replaces
     * the older one, and removal checks the value so a stale tunnel cannot evict its successor.
     */
    private final Map<String, FrontendTunnel> activeTunnels = new ConcurrentHashMap<>();
    /**
     * Latest human-readable event reported by status; whichever thread sets it last wins.
     */
    private final AtomicReference<String> lastEvent = new AtomicReference<>("not started");
    /**
     * Filled only in start and read in close, so it needs no concurrent collection.
     */
    private final List<ServerSocket> routeServerSockets = new ArrayList<>();
    /**
     * Volatile so the accept thread and close see the socket assigned in start.
     */
    private volatile ServerSocket tunnelServerSocket;

    public FrontendAgent(AgentConfig config) {
        this.config = config;
    }

    @Override
    public void start() throws IOException, GeneralSecurityException {
        // Only the first call moves running from false to true; later calls return without binding
        // anything again.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        // Created before the accept task is submitted, so acceptBackendTunnels does not read a
        // null socket.
        tunnelServerSocket = TlsSocketFactory.createServerSocket(config);
        executor.execute(this::acceptBackendTunnels);

        for (AgentConfig.RouteConfig route : config.routes()) {
            ServerSocket routeSocket = new ServerSocket();
            // Reuse-address only takes effect when set before bind, hence the separate unbound
            // construction.
            routeSocket.setReuseAddress(true);
            routeSocket.bind(new InetSocketAddress(route.frontendBindHost(), route.frontendBindPort()));
            routeServerSockets.add(routeSocket);

            executor.execute(() -> acceptPlayers(route, routeSocket));
            LOGGER.info(() -> "Route " + route.name() + " listening for proxy connections on "
                    + route.frontendBindHost() + ":" + route.frontendBindPort());
        }

        LOGGER.info(() -> "Frontend tunnel listener running on "
                + config.tunnel().listenHost() + ":" + config.tunnel().listenPort());
        lastEvent.set("listening on " + config.tunnel().listenHost() + ":" + config.tunnel().listenPort());
    }

    @Override
    public TunnelStatus status() {
        // Tunnels still in the map but already closed are skipped. Example: one open tunnel with 3
        // streams and one closed tunnel gives connectedTunnels 1 and activeStreams 3.
        int connectedTunnels = 0;
        int activeStreams = 0;
        for (FrontendTunnel tunnel : activeTunnels.values()) {
            if (tunnel.isOpen()) {
                connectedTunnels++;
                activeStreams += tunnel.streamCount();
            }
        }
        // Reported as connected only while running and with at least one open tunnel.
        boolean connected = running.get() && connectedTunnels > 0;
        return new TunnelStatus(config.role(), config.nodeName(), running.get(), connected,
                connectedTunnels, activeStreams, config.tls().enabled(), lastEvent.get());
    }

    @Override
    public void close() {
        // running becomes false before the listeners close, so the accept loops treat the
        // resulting accept exceptions as shutdown and log nothing.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        // Closing a listener unblocks the accept call waiting on it with an exception, which lets
        // its loop see running false and end.
        closeQuietly(tunnelServerSocket);
        for (ServerSocket serverSocket : routeServerSockets) {
            closeQuietly(serverSocket);
        }
        // Each tunnel sends GOAWAY, closes its socket and streams, and its read loop then
        // deregisters it; the clear below empties whatever is left.
        for (FrontendTunnel tunnel : activeTunnels.values()) {
            tunnel.close("frontend shutting down");
        }
        activeTunnels.clear();
        // Interrupts remaining tasks; threads blocked in socket reads end mainly because their
        // sockets were closed above.
        executor.shutdownNow();
        lastEvent.set("frontend stopped");
        LOGGER.info("Frontend agent stopped");
    }

    private void acceptBackendTunnels() {
        while (running.get()) {
            try {
                // Blocks until a backend connects; a failure while running is logged and the loop
                // accepts again.
                Socket socket = tunnelServerSocket.accept();
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                // The handshake and read loop run on their own task so a slow backend cannot hold
                // up further accepts.
                executor.execute(() -> handleBackendTunnel(socket));
            } catch (IOException e) {
                if (running.get()) {
                    LOGGER.log(Level.WARNING, "Failed to accept backend tunnel", e);
                }
            }
        }
    }

    private void handleBackendTunnel(Socket socket) {
        try {
            FrameCodec codec = new FrameCodec(socket.getInputStream(), socket.getOutputStream());
            AuthPayloads.Hello hello = authenticateBackend(codec);
            FrontendTunnel tunnel = new FrontendTunnel(socket, codec, hello.nodeName());
            // put returns the tunnel previously held for this node name, which is closed so each
            // node keeps at most one registered tunnel.
            FrontendTunnel previous = activeTunnels.put(hello.nodeName(), tunnel);
            if (previous != null) {
                previous.close("replaced by a new authenticated backend tunnel");
            }
            // close() may have run during the handshake and missed this tunnel.
            if (!running.get()) {
                tunnel.close("frontend shutting down");
                // Removes the entry only if it still maps to this tunnel.
                clearActiveTunnel(tunnel);
                return;
            }
            LOGGER.info(() -> "Authenticated backend tunnel from node=" + hello.nodeName()
                    + " remote=" + socket.getRemoteSocketAddress());
            lastEvent.set("backend authenticated: " + hello.nodeName());
            // Blocks for the whole life of the connection; runReadLoop handles its own errors and
            // deregisters the tunnel on exit.
            tunnel.runReadLoop();
        } catch (Exception e) {
            lastEvent.set("backend tunnel setup failed: " + e.getMessage());
            LOGGER.log(Level.WARNING, "Backend tunnel closed during setup or read loop", e);
            // Reached mainly when the handshake fails, before any tunnel is registered, so closing
            // the socket is the only cleanup needed.
            closeQuietly(socket);
        }
    }

    /**
     * Handshake order is HELLO in, AUTH_CHALLENGE out, AUTH_RESPONSE in, then AUTH_OK or
     * AUTH_FAILED out, all on stream 0; any other frame type, another stream id or a null frame
     * aborts it.
     */
    private AuthPayloads.Hello authenticateBackend(FrameCodec codec) throws IOException {
        Frame helloFrame = codec.readFrame();
        if (helloFrame == null || helloFrame.type() != FrameType.HELLO || helloFrame.streamId() != 0) {
            throw new ProtocolException("Expected HELLO frame");
        }
        AuthPayloads.Hello hello = AuthPayloads.decodeHello(helloFrame.payload());
        // Only protocol version 1 is accepted.
        if (hello.protocolVersion() != 1) {
            throw new ProtocolException("Backend protocol version mismatch: " + hello.protocolVersion());
        }
        // The role must be exactly "backend", so another frontend cannot register here.
        if (!"backend".equals(hello.role())) {
            throw new ProtocolException("Only backend agents may authenticate to the frontend listener");
        }

        // A new nonce is made for each handshake and folded into the expected response, so the
        // backend must answer this challenge rather than replay an earlier answer.
        AuthPayloads.Challenge challenge = new AuthPayloads.Challenge(AuthPayloads.randomNonce());
        codec.writeFrame(new Frame(FrameType.AUTH_CHALLENGE, 0, AuthPayloads.encodeChallenge(challenge)));

        Frame responseFrame = codec.readFrame();
        if (responseFrame == null || responseFrame.type() != FrameType.AUTH_RESPONSE || responseFrame.streamId() != 0) {
            throw new ProtocolException("Expected AUTH_RESPONSE frame");
        }
        AuthPayloads.Response response = AuthPayloads.decodeResponse(responseFrame.payload());
        // The expected value is derived from the configured auth token, the HELLO and this
        // challenge, and compared with constantTimeEquals.
        byte[] expected = AuthPayloads.computeResponse(config.tunnel().authToken(), hello, challenge);
        if (!AuthPayloads.constantTimeEquals(expected, response.hmac())) {
            // AUTH_FAILED is written before throwing so the backend learns the outcome; the caller
            // then closes the socket.
            codec.writeFrame(new Frame(FrameType.AUTH_FAILED, 0, "authentication failed".getBytes(StandardCharsets.UTF_8)));
            throw new ProtocolException("Backend authentication failed for node=" + hello.nodeName());
        }
        codec.writeFrame(new Frame(FrameType.AUTH_OK, 0, "ok".getBytes(StandardCharsets.UTF_8)));
        return hello;
    }

    private void acceptPlayers(AgentConfig.RouteConfig route, ServerSocket serverSocket) {
        while (running.get()) {
            try {
                // One such loop runs per route, each on its own listener.
                Socket playerSocket = serverSocket.accept();
                playerSocket.setTcpNoDelay(true);
                playerSocket.setKeepAlive(true);
                // The tunnel is chosen per connection, so a player accepted after a backend
                // reconnects is routed to the new tunnel.
                FrontendTunnel tunnel = selectTunnelForRoute(route);
                // Covers no registered tunnel, an ambiguous route, and a tunnel that closed but is
                // still in the map; the player socket is closed at once.
                if (tunnel == null || !tunnel.isOpen()) {
                    LOGGER.warning(() -> "Rejecting player connection for route " + route.name()
                            + " because no matching backend tunnel is authenticated");
                    closeQuietly(playerSocket);
                    continue;
                }
                tunnel.openStream(route, playerSocket);
            } catch (IOException e) {
                if (running.get()) {
                    LOGGER.log(Level.WARNING, "Failed accepting player connection for route " + route.name(), e);
                }
            }
        }
    }

    private FrontendTunnel selectTunnelForRoute(AgentConfig.RouteConfig route) {
        // With a backendNode set, the lookup is by exact name and may return a closed tunnel,
        // which acceptPlayers then rejects.
        if (!route.backendNode().isBlank()) {
            return activeTunnels.get(route.backendNode());
        }
        // Without an explicit backendNode, a route is only usable when exactly one tunnel is open.
        FrontendTunnel selected = null;
        int openTunnels = 0;
        for (FrontendTunnel tunnel : activeTunnels.values()) {
            if (tunnel.isOpen()) {
                selected = tunnel;
                openTunnels++;
            }
        }
        // Example: one open and one closed tunnel gives openTunnels 1, so the open one is used;
        // two open tunnels give 2, a warning and null.
        if (openTunnels == 1) {
            return selected;
        }
        if (openTunnels > 1) {
            lastEvent.set("route " + route.name() + " is ambiguous; set route." + route.name() + ".backendNode");
            LOGGER.warning(() -> "Route " + route.name()
                    + " has no backendNode but multiple backend tunnels are connected");
        }
        return null;
    }

    private void clearActiveTunnel(FrontendTunnel tunnel) {
        // The two-argument remove drops the entry only while it still points at this tunnel, so a
        // replaced tunnel's exit leaves its successor registered.
        activeTunnels.remove(tunnel.backendNodeName, tunnel);
    }

    /**
     * Accepts null and ignores close errors, since callers use it only while tearing down.
     */
    private static void closeQuietly(ServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * One authenticated backend connection carrying many player streams by id; as an inner class
     * it shares the agent's executor, config and lastEvent.
     */
    private final class FrontendTunnel {
        private final Socket socket;
        private final FrameCodec codec;
        private final String backendNodeName;
        /**
         * Flips from true to false only once, in close; the read loop, pumps and heartbeat all
         * stop on it.
         */
        private final AtomicBoolean open = new AtomicBoolean(true);
        // Streams opened by the frontend use odd ids.
        private final AtomicLong nextStreamId = new AtomicLong(1L);
        /**
         * Entries are removed by closeStream or cleared by close.
         */
        private final Map<Long, LocalStream> streams = new ConcurrentHashMap<>();
        /**
         * One scheduler per tunnel, shut down in close.
         */
        private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("brarador-frontend-heartbeat"));
        /**
         * Set at construction so the idle clock runs before the first frame; volatile because the
         * heartbeat thread reads it.
         */
        private volatile long lastReadMillis = System.currentTimeMillis();

        private FrontendTunnel(Socket socket, FrameCodec codec, String backendNodeName) {
            this.socket = socket;
            this.codec = codec;
            this.backendNodeName = backendNodeName;
        }

        boolean isOpen() {
            return open.get();
        }

        int streamCount() {
            return streams.size();
        }

        void openStream(AgentConfig.RouteConfig route, Socket playerSocket) {
            // getAndAdd(2) hands out 1, 3, 5 and so on, so ids stay odd and each id is issued once
            // per tunnel.
            long streamId = nextStreamId.getAndAdd(2L);
            try {
                LocalStream stream = new LocalStream(streamId, playerSocket);
                // Registered before STREAM_OPEN is sent so backend data for the new id finds the
                // stream.
                streams.put(streamId, stream);
                codec.writeFrame(new Frame(FrameType.STREAM_OPEN, streamId,
                        new StreamOpenPayload(route.name()).encode()));
                // The pump starts only after the STREAM_OPEN write returns, so the backend sees
                // the open before any STREAM_DATA for that id.
                executor.execute(() -> pumpLocalToTunnel(stream, "frontend-player-" + route.name()));
                LOGGER.fine(() -> "Opened stream " + streamId + " route=" + route.name());
            } catch (IOException e) {
                // Undoes the registration and drops the player; this method leaves the tunnel
                // itself open.
                streams.remove(streamId);
                closeQuietly(playerSocket);
                LOGGER.log(Level.WARNING, "Failed to open stream for route " + route.name(), e);
            }
        }

        void runReadLoop() {
            // Scheduled before the first read so an idle backend is detected even if it sends
            // nothing.
            scheduleHeartbeat();
            try {
                while (open.get()) {
                    Frame frame = codec.readFrame();
                    if (frame == null) {
                        // Turning a null frame into an exception sends it through the same close
                        // path as any read failure.
                        throw new IOException("Backend tunnel reached EOF");
                    }
                    lastReadMillis = System.currentTimeMillis();
                    handleFrame(frame);
                }
            } catch (Exception e) {
                // Logs only if the tunnel was still open; after close has run, the socket error is
                // expected.
                if (open.get()) {
                    LOGGER.log(Level.WARNING, "Frontend tunnel read loop stopped for backend="
                            + backendNodeName, e);
                }
            } finally {
                close("backend tunnel disconnected");
                clearActiveTunnel(this);
            }
        }

        void close(String reason) {
            // Idempotent: only the first caller sends GOAWAY and tears down.
            if (!open.compareAndSet(true, false)) {
                return;
            }
            try {
                // GOAWAY is attempted before the socket closes; a failed write is ignored since
                // teardown continues anyway.
                codec.writeFrame(new Frame(FrameType.GOAWAY, 0, reason.getBytes(StandardCharsets.UTF_8)));
            } catch (IOException ignored) {
            }
            heartbeat.shutdownNow();
            closeQuietly(socket);
            for (LocalStream stream : streams.values()) {
                // Marking first makes a racing closeStream find markClosed false and send nothing.
                stream.markClosed();
                stream.closeSocket();
            }
            streams.clear();
            lastEvent.set("closed backend tunnel: " + reason);
            LOGGER.info(() -> "Closed frontend tunnel for backend=" + backendNodeName + " reason=" + reason);
        }

        private void scheduleHeartbeat() {
            long interval = config.tunnel().heartbeatIntervalMillis();
            // Each tick after the first interval: close if idle past the limit, note a delay past
            // two intervals, then send PING. Example: interval 5000, 3 misses and timeout 30000
            // give a limit of 15000; idle 12000 notes a delay and still pings, idle 16000 closes.
            heartbeat.scheduleAtFixedRate(() -> {
                if (!open.get()) {
                    return;
                }
                long idleMillis = System.currentTimeMillis() - lastReadMillis;
                if (idleMillis > disconnectAfterMillis(interval)) {
                    close("heartbeat timeout after " + Duration.ofMillis(idleMillis));
                    return;
                }
                if (idleMillis > interval * 2L) {
                    lastEvent.set("heartbeat delayed " + idleMillis + "ms; tunnel still open");
                }
                try {
                    codec.writeFrame(Frame.empty(FrameType.PING, 0));
                } catch (IOException e) {
                    close("failed to write heartbeat ping");
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }

        // The smaller of the configured timeout and the missed-heartbeat limit, but never below one interval.
        private long disconnectAfterMillis(long interval) {
            long missedLimit = interval * config.tunnel().heartbeatMissesBeforeDisconnect();
            // Example: interval 1000 with 0 allowed misses gives missedLimit 0, so the result is
            // raised to 1000.
            return Math.max(interval, Math.min(config.tunnel().heartbeatTimeoutMillis(), missedLimit));
        }

        private void handleFrame(Frame frame) throws IOException {
            switch (frame.type()) {
                // PING is answered on stream 0; PONG needs nothing because every read already
                // refreshed lastReadMillis.
                case PING -> codec.writeFrame(Frame.empty(FrameType.PONG, 0));
                case PONG -> {
                }
                case STREAM_DATA -> writeToLocalStream(frame);
                // notifyRemote is false because the backend already ended the stream.
                case STREAM_CLOSE, STREAM_RESET -> closeStream(frame.streamId(), false, frame.type(), "remote closed");
                case ERROR -> LOGGER.warning(() -> "Tunnel error from backend: "
                        + new String(frame.payload(), StandardCharsets.UTF_8));
                case GOAWAY -> close("remote goaway: " + new String(frame.payload(), StandardCharsets.UTF_8));
                // Any other type, such as a handshake frame after setup, ends the read loop and so
                // the tunnel.
                default -> throw new ProtocolException("Unexpected frame from backend: " + frame.type());
            }
        }

        /**
         * Data for an unknown or closed id gets a STREAM_RESET instead of ending the tunnel, and so
         * does data that the player socket no longer takes.
         */
        private void writeToLocalStream(Frame frame) throws IOException {
            LocalStream stream = streams.get(frame.streamId());
            // A stream can be marked closed while still in the map during closeStream or close; it
            // is treated as unknown.
            if (stream == null || stream.isClosed()) {
                sendReset(frame.streamId(), "unknown frontend stream");
                return;
            }
            try {
                stream.write(frame.payload());
            } catch (IOException e) {
                // A failed write resets only this stream; the tunnel and its other streams stay up.
                closeStream(frame.streamId(), true, FrameType.STREAM_RESET, "player write failed");
            }
        }

        private void pumpLocalToTunnel(LocalStream stream, String label) {
            byte[] buffer = new byte[16 * 1024];
            // Closing the socket's input stream also closes the socket.
            try (InputStream input = stream.socket().getInputStream()) {
                int read;
                // Stops on player EOF, tunnel closing, or the stream being closed elsewhere.
                while (open.get() && !stream.isClosed() && (read = input.read(buffer)) != -1) {
                    // Trims the payload to the bytes actually read, since the buffer is reused for
                    // the next read.
                    byte[] payload = Arrays.copyOf(buffer, read);
                    codec.writeFrame(new Frame(FrameType.STREAM_DATA, stream.streamId(), payload));
                }
                // Sends STREAM_CLOSE only if this pump is the first to close the stream; otherwise
                // closeStream returns early.
                closeStream(stream.streamId(), true, FrameType.STREAM_CLOSE, label + " eof");
            } catch (IOException e) {
                // Covers both a player read error and a failed frame write; after close has run,
                // the stream is gone and nothing is sent.
                closeStream(stream.streamId(), true, FrameType.STREAM_RESET, label + " io error");
            }
        }

        private void closeStream(long streamId, boolean notifyRemote, FrameType closeType, String reason) {
            // Removing from the map and winning markClosed together let only one caller clean up
            // and notify the backend.
            LocalStream stream = streams.remove(streamId);
            if (stream == null || !stream.markClosed()) {
                return;
            }
            stream.closeSocket();
            if (notifyRemote && open.get()) {
                try {
                    codec.writeFrame(new Frame(closeType, streamId, reason.getBytes(StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    // A failed close frame means the connection is unusable, so the whole tunnel
                    // is closed.
                    close("failed to send stream close");
                }
            }
        }

        private void sendReset(long streamId, String reason) throws IOException {
            // Skipped once the tunnel is closed; a write error propagates to the read loop and
            // ends the tunnel.
            if (open.get()) {
                codec.writeFrame(new Frame(FrameType.STREAM_RESET, streamId,
                        reason.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }
}
