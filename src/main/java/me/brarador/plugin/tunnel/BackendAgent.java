/*
 * Keeps authenticated outbound tunnels from a backend node to each configured frontend and relays
 * streams between them and local backend targets. start launches one reconnect loop per frontend
 * on a thread-per-task executor. Each loop opens a TLS socket, runs a challenge-response
 * handshake, registers a BackendTunnel under the frontend name and blocks in its read loop,
 * reconnecting with capped exponential backoff when it ends. A tunnel connects to a route's target
 * on STREAM_OPEN, writes STREAM_DATA into it, pumps the target's bytes back on a separate task and
 * pings on a schedule. running, activeTunnels, learnedTlsFingerprints and lastEvent are shared
 * across these threads and read by status.
 */
package me.brarador.plugin.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.brarador.common.AgentConfig;
import me.brarador.common.AuthPayloads;
import me.brarador.common.Frame;
import me.brarador.common.FrameCodec;
import me.brarador.common.FrameType;
import me.brarador.common.ProtocolException;
import me.brarador.common.StreamOpenPayload;

public final class BackendAgent implements ManagedAgent {
    private static final Logger LOGGER = Logger.getLogger(BackendAgent.class.getName());

    private final AgentConfig config;
    /**
     * Called with a frontend name and fingerprint the first time a pin is learned; the
     * one-argument constructor passes a consumer that does nothing.
     */
    private final BiConsumer<String, String> learnedTlsFingerprintConsumer;
    private final ExecutorService executor = Executors.newThreadPerTaskExecutor(new NamedThreadFactory("brarador-backend", true));
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Fingerprints learned during this agent's lifetime, keyed by frontend name, applied on
     * reconnect when the endpoint config has no pin.
     */
    private final Map<String, String> learnedTlsFingerprints = new ConcurrentHashMap<>();
    /**
     * At most one tunnel per frontend name; a newer authenticated tunnel replaces and closes the
     * older one.
     */
    private final Map<String, BackendTunnel> activeTunnels = new ConcurrentHashMap<>();
    /**
     * Latest event text for status, overwritten by whichever thread acted last.
     */
    private final AtomicReference<String> lastEvent = new AtomicReference<>("not started");

    public BackendAgent(AgentConfig config) {
        this(config, (ignoredEndpoint, ignoredFingerprint) -> {});
    }

    public BackendAgent(AgentConfig config, BiConsumer<String, String> learnedTlsFingerprintConsumer) {
        this.config = config;
        this.learnedTlsFingerprintConsumer = learnedTlsFingerprintConsumer;
    }

    @Override
    public void start() {
        // compareAndSet turns repeated start calls into no-ops, so each frontend gets one
        // reconnect loop.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        for (AgentConfig.FrontendEndpointConfig frontend : config.frontends()) {
            executor.execute(() -> runReconnectLoop(frontend));
        }
        lastEvent.set("connecting to " + config.frontends().size() + " frontend endpoint(s)");
        LOGGER.info(() -> "Backend agent connecting to " + config.frontends().size() + " frontend endpoint(s)");
    }

    @Override
    public TunnelStatus status() {
        int connectedTunnels = 0;
        int activeStreams = 0;
        // Only open tunnels count, so a closed tunnel not yet removed from the map is skipped. For
        // example, one open tunnel with 3 streams and one closing tunnel give connectedTunnels 1
        // and activeStreams 3.
        for (BackendTunnel tunnel : activeTunnels.values()) {
            if (tunnel.isOpen()) {
                connectedTunnels++;
                activeStreams += tunnel.streamCount();
            }
        }
        boolean connected = running.get() && connectedTunnels > 0;
        return new TunnelStatus(config.role(), config.nodeName(), running.get(), connected, connectedTunnels,
            activeStreams, config.tls().enabled(), lastEvent.get());
    }

    @Override
    public void close() {
        // Runs once: it closes each known tunnel, then shutdownNow interrupts the loops, which
        // also wakes threads sleeping in backoff.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        for (BackendTunnel tunnel : activeTunnels.values()) {
            tunnel.close("backend shutting down");
        }
        activeTunnels.clear();
        executor.shutdownNow();
        lastEvent.set("backend stopped");
        LOGGER.info("Backend agent stopped");
    }

    private void runReconnectLoop(AgentConfig.FrontendEndpointConfig frontend) {
        // The delay resets to the initial value whenever a connection returns without throwing,
        // and doubles after each wait up to reconnectMaxMillis. With initial 1000 and max 30000,
        // the waits are 1000, 2000, 4000, 8000, 16000, then 30000 each time, plus jitter.
        long delayMillis = config.tunnel().reconnectInitialMillis();
        while (running.get()) {
            try {
                runSingleConnection(frontend);
                delayMillis = config.tunnel().reconnectInitialMillis();
            } catch (Exception e) {
                // Failures seen after close has cleared running come from the teardown itself and
                // are not reported.
                if (running.get()) {
                    lastEvent.set("connection to " + frontend.name() + " failed: " + e.getMessage());
                    LOGGER.log(Level.WARNING, "Backend tunnel connection to " + frontend.name() + " failed", e);
                }
            }

            if (running.get()) {
                sleepWithBackoff(frontend, delayMillis);
                delayMillis = Math.min(delayMillis * 2L, config.tunnel().reconnectMaxMillis());
            }
        }
    }

    private void runSingleConnection(AgentConfig.FrontendEndpointConfig frontend) throws IOException, GeneralSecurityException {
        Socket socket = null;
        // Once a BackendTunnel owns the socket, its close handles it. Before that, the finally
        // block closes the socket so a failed TLS or auth step does not leave it open.
        boolean handedToTunnel = false;
        try {
            // A pin from config wins. Otherwise a fingerprint learned earlier in this process is
            // applied, so later connects are checked against it.
            AgentConfig.FrontendEndpointConfig pinnedFrontend = frontendWithLearnedPin(frontend);
            socket = TlsSocketFactory.createClientSocket(config, pinnedFrontend,
                    fingerprint -> learnTlsFingerprint(frontend, fingerprint));
            FrameCodec codec = new FrameCodec(socket.getInputStream(), socket.getOutputStream());
            authenticateToFrontend(codec);
            BackendTunnel tunnel = new BackendTunnel(frontend, socket, codec);
            // Registering before the running check means close either finds this tunnel in the map
            // or this thread then sees running false.
            BackendTunnel previous = activeTunnels.put(frontend.name(), tunnel);
            if (previous != null) {
                previous.close("replaced by a new authenticated tunnel to " + frontend.name());
            }
            handedToTunnel = true;
            // close() may have run during the connect or handshake and missed this tunnel.
            if (!running.get()) {
                tunnel.close("backend shutting down");
                activeTunnels.remove(frontend.name(), tunnel);
                return;
            }
            lastEvent.set("authenticated to frontend " + frontend.name());
            LOGGER.info(() -> "Backend tunnel authenticated to " + frontend.name() + " at "
                    + frontend.connectHost() + ":" + frontend.connectPort());
            // Blocks for the tunnel's lifetime and catches its own errors, so a tunnel that
            // authenticated returns normally and the backoff resets.
            tunnel.runReadLoop();
        } finally {
            if (!handedToTunnel && socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private AgentConfig.FrontendEndpointConfig frontendWithLearnedPin(AgentConfig.FrontendEndpointConfig frontend) {
        if (!frontend.pinnedCertificateSha256().isBlank()) {
            return frontend;
        }
        String pin = learnedTlsFingerprints.getOrDefault(frontend.name(), "");
        if (pin.isBlank()) {
            return frontend;
        }
        return new AgentConfig.FrontendEndpointConfig(frontend.name(), frontend.connectHost(),
                frontend.connectPort(), pin);
    }

    private void learnTlsFingerprint(AgentConfig.FrontendEndpointConfig frontend, String fingerprint) {
        if (fingerprint == null || fingerprint.isBlank()) {
            return;
        }
        // putIfAbsent makes the consumer fire once per frontend name, even if concurrent connects
        // both report a fingerprint; a later, different fingerprint is not stored.
        if (learnedTlsFingerprints.putIfAbsent(frontend.name(), fingerprint) == null) {
            learnedTlsFingerprintConsumer.accept(frontend.name(), fingerprint);
            lastEvent.set("pinned frontend TLS certificate for " + frontend.name());
            LOGGER.info("Pinned frontend TLS certificate fingerprint for " + frontend.name()
                    + ": " + fingerprint);
        }
    }

    private void authenticateToFrontend(FrameCodec codec) throws IOException {
        // Handshake order: send HELLO with role "backend", the node name and a fresh nonce, expect
        // AUTH_CHALLENGE on stream 0, reply with a response built from the auth token, the hello
        // and the challenge, then require AUTH_OK.
        AuthPayloads.Hello hello = new AuthPayloads.Hello(1, "backend", config.nodeName(),
                AuthPayloads.randomNonce());
        codec.writeFrame(new Frame(FrameType.HELLO, 0L, AuthPayloads.encodeHello(hello)));

        Frame challengeFrame = codec.readFrame();
        if (challengeFrame == null || challengeFrame.type() != FrameType.AUTH_CHALLENGE
                || challengeFrame.streamId() != 0L) {
            throw new ProtocolException("Expected AUTH_CHALLENGE frame");
        }
        AuthPayloads.Challenge challenge = AuthPayloads.decodeChallenge(challengeFrame.payload());
        byte[] response = AuthPayloads.computeResponse(config.tunnel().authToken(), hello, challenge);
        codec.writeFrame(new Frame(FrameType.AUTH_RESPONSE, 0L,
                AuthPayloads.encodeResponse(new AuthPayloads.Response(response))));

        Frame result = codec.readFrame();
        // A null frame means the connection ended. AUTH_FAILED carries the frontend's reason as
        // UTF-8 text, and any other type is a protocol error.
        if (result == null) {
            throw new ProtocolException("Authentication ended before AUTH_OK");
        }
        if (result.type() == FrameType.AUTH_FAILED) {
            throw new ProtocolException("Frontend rejected authentication: "
                    + new String(result.payload(), StandardCharsets.UTF_8));
        }
        if (result.type() != FrameType.AUTH_OK) {
            throw new ProtocolException("Expected AUTH_OK frame, got " + result.type());
        }
    }

    private void sleepWithBackoff(AgentConfig.FrontendEndpointConfig frontend, long delayMillis) {
        // Jitter is uniform in [0, delay/4); the floor of 1 keeps nextLong's bound above its
        // origin for tiny delays. For example, a delay of 2000 sleeps 2000 to 2499 ms.
        long jitter = ThreadLocalRandom.current().nextLong(0L, Math.max(1L, delayMillis / 4L));
        long sleepMillis = delayMillis + jitter;
        LOGGER.info(() -> "Reconnecting backend tunnel to " + frontend.name() + " in " + sleepMillis + "ms");
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the loop then exits because close has cleared running.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One authenticated connection: it owns the socket, codec and heartbeat scheduler, and the
     * streams keyed by the stream id the frontend chose.
     */
    private final class BackendTunnel {
        private final AgentConfig.FrontendEndpointConfig frontend;
        private final Socket socket;
        private final FrameCodec codec;
        private final AtomicBoolean open = new AtomicBoolean(true);
        private final Map<Long, LocalStream> streams = new ConcurrentHashMap<>();
        private final ScheduledExecutorService heartbeat =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("brarador-backend-heartbeat"));
        /**
         * Refreshed on every frame read, PONG included, and checked by the heartbeat task to
         * detect a silent frontend.
         */
        private volatile long lastReadMillis = System.currentTimeMillis();

        private BackendTunnel(AgentConfig.FrontendEndpointConfig frontend, Socket socket, FrameCodec codec) {
            this.frontend = frontend;
            this.socket = socket;
            this.codec = codec;
        }

        boolean isOpen() {
            return open.get();
        }

        int streamCount() {
            return streams.size();
        }

        void runReadLoop() {
            // The first heartbeat runs one interval after this; idle time counts from when the
            // tunnel was constructed.
            scheduleHeartbeat();
            try {
                while (open.get()) {
                    Frame frame = codec.readFrame();
                    if (frame == null) {
                        throw new IOException("Frontend tunnel reached EOF");
                    }
                    lastReadMillis = System.currentTimeMillis();
                    handleFrame(frame);
                }
            } catch (Exception e) {
                if (open.get()) {
                    LOGGER.log(Level.WARNING, "Backend tunnel read loop stopped for frontend="
                            + frontend.name(), e);
                }
            } finally {
                // However the loop ends, the tunnel is closed and removed. The two-argument remove
                // leaves a replacement tunnel under the same name in place.
                close("frontend tunnel disconnected");
                activeTunnels.remove(frontend.name(), this);
            }
        }

        void close(String reason) {
            // Only the first caller proceeds. GOAWAY is best-effort, and closing the socket also
            // unblocks the read loop. Stream target sockets are closed without sending per-stream
            // frames.
            if (!open.compareAndSet(true, false)) {
                return;
            }
            try {
                codec.writeFrame(new Frame(FrameType.GOAWAY, 0L, reason.getBytes(StandardCharsets.UTF_8)));
            } catch (IOException ignored) {
            }
            heartbeat.shutdownNow();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            for (LocalStream stream : streams.values()) {
                stream.markClosed();
                stream.closeSocket();
            }
            streams.clear();
            lastEvent.set("closed backend tunnel to " + frontend.name() + ": " + reason);
            LOGGER.info(() -> "Closed backend tunnel to " + frontend.name() + " reason=" + reason);
        }

        private void scheduleHeartbeat() {
            long interval = config.tunnel().heartbeatIntervalMillis();
            heartbeat.scheduleAtFixedRate(() -> {
                if (!open.get()) {
                    return;
                }
                // With interval 5000, 3 misses and timeout 20000, the tunnel closes after more
                // than 15000 idle ms, and lastEvent notes a delay after 10000.
                long idleMillis = System.currentTimeMillis() - lastReadMillis;
                if (idleMillis > disconnectAfterMillis(interval)) {
                    close("heartbeat timeout after " + Duration.ofMillis(idleMillis));
                    return;
                }
                if (idleMillis > interval * 2L) {
                    lastEvent.set("heartbeat delayed " + idleMillis + "ms for "
                            + frontend.name() + "; tunnel still open");
                }
                try {
                    codec.writeFrame(Frame.empty(FrameType.PING, 0L));
                } catch (IOException e) {
                    close("failed to write heartbeat ping");
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }

        private long disconnectAfterMillis(long interval) {
            // The threshold is the smaller of heartbeatTimeoutMillis and interval times misses,
            // but never below one interval.
            long missedLimit = interval * config.tunnel().heartbeatMissesBeforeDisconnect();
            return Math.max(interval, Math.min(config.tunnel().heartbeatTimeoutMillis(), missedLimit));
        }

        private void handleFrame(Frame frame) throws IOException {
            switch (frame.type()) {
                // PING is answered on the read thread; PONG needs nothing beyond the
                // lastReadMillis update already done.
                case PING -> codec.writeFrame(Frame.empty(FrameType.PONG, 0L));
                case PONG -> {
                }
                case STREAM_OPEN -> openBackendStream(frame);
                case STREAM_DATA -> writeToLocalStream(frame);
                // Close or reset from the frontend is applied locally without echoing a frame
                // back.
                case STREAM_CLOSE, STREAM_RESET -> closeStream(frame.streamId(), false, frame.type(), "remote closed");
                case ERROR -> LOGGER.warning(() -> "Tunnel error from frontend: "
                        + new String(frame.payload(), StandardCharsets.UTF_8));
                case GOAWAY -> close("remote goaway: " + new String(frame.payload(), StandardCharsets.UTF_8));
                // Any other type throws, which ends the read loop and closes the tunnel.
                default -> throw new ProtocolException("Unexpected frame from frontend: " + frame.type());
            }
        }

        private void openBackendStream(Frame frame) throws IOException {
            StreamOpenPayload payload = StreamOpenPayload.decode(frame.payload());
            AgentConfig.RouteConfig route;
            try {
                // An unknown route is answered with STREAM_RESET carrying the error message, and
                // the tunnel stays up.
                route = config.requireRoute(payload.routeName());
            } catch (ProtocolException e) {
                sendReset(frame.streamId(), e.getMessage());
                return;
            }

            Socket backendSocket = new Socket();
            try {
                backendSocket.setTcpNoDelay(true);
                backendSocket.setKeepAlive(true);
                // connect blocks the read thread for up to connectTimeoutMillis, so frames for
                // other streams wait meanwhile.
                backendSocket.connect(
                        new InetSocketAddress(route.backendTargetHost(), route.backendTargetPort()),
                        config.tunnel().connectTimeoutMillis());
                LocalStream stream = new LocalStream(frame.streamId(), backendSocket);
                // The stream is registered before its pump starts, so the pump's closeStream finds
                // it. Later STREAM_DATA for this id is read on this same thread and sees it too.
                streams.put(frame.streamId(), stream);
                executor.execute(() -> pumpLocalToTunnel(stream, "backend-target-" + route.name()));
                LOGGER.fine(() -> "Opened backend stream " + frame.streamId() + " route=" + route.name());
            } catch (IOException e) {
                try {
                    backendSocket.close();
                } catch (IOException ignored) {
                }
                sendReset(frame.streamId(), "backend target connection failed");
                LOGGER.log(Level.WARNING, "Unable to connect route " + route.name() + " target "
                        + route.backendTargetHost() + ":" + route.backendTargetPort(), e);
            }
        }

        private void writeToLocalStream(Frame frame) throws IOException {
            LocalStream stream = streams.get(frame.streamId());
            // Data for an unknown or already closed id gets a STREAM_RESET instead of being
            // dropped silently.
            if (stream == null || stream.isClosed()) {
                sendReset(frame.streamId(), "unknown backend stream");
                return;
            }
            try {
                stream.write(frame.payload());
            } catch (IOException e) {
                // A failed write resets only this stream; the tunnel and its other streams stay up.
                closeStream(frame.streamId(), true, FrameType.STREAM_RESET, "backend target write failed");
            }
        }

        private void pumpLocalToTunnel(LocalStream stream, String label) {
            // Each read becomes one STREAM_DATA frame whose payload is a copy trimmed to the bytes
            // read, at most 16 KiB.
            byte[] buffer = new byte[16 * 1024];
            try (InputStream input = stream.socket().getInputStream()) {
                int read;
                // Stops on tunnel close, stream close or EOF from the target. EOF sends
                // STREAM_CLOSE and an I/O error sends STREAM_RESET, unless closeStream already ran
                // elsewhere.
                while (open.get() && !stream.isClosed() && (read = input.read(buffer)) != -1) {
                    byte[] payload = Arrays.copyOf(buffer, read);
                    codec.writeFrame(new Frame(FrameType.STREAM_DATA, stream.streamId(), payload));
                }
                closeStream(stream.streamId(), true, FrameType.STREAM_CLOSE, label + " eof");
            } catch (IOException e) {
                closeStream(stream.streamId(), true, FrameType.STREAM_RESET, label + " io error");
            }
        }

        private void closeStream(long streamId, boolean notifyRemote, FrameType closeType, String reason) {
            // Only the caller that removes the stream and gets true from markClosed closes the
            // socket and notifies. This keeps the pump and the read thread from both sending a
            // close for one stream.
            LocalStream stream = streams.remove(streamId);
            if (stream == null || !stream.markClosed()) {
                return;
            }
            stream.closeSocket();
            // No frame is sent once the tunnel is closed, and a failed write closes the whole
            // tunnel.
            if (notifyRemote && open.get()) {
                try {
                    codec.writeFrame(new Frame(closeType, streamId, reason.getBytes(StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    close("failed to send stream close");
                }
            }
        }

        private void sendReset(long streamId, String reason) throws IOException {
            // Resets are not written after the tunnel has closed.
            if (open.get()) {
                codec.writeFrame(new Frame(FrameType.STREAM_RESET, streamId, reason.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }
}
