/*
 * Runs frontends and backends in one JVM through PluginRuntime and checks the tunnel end to end
 * with plain sockets. The tests cover certificate generation and pinning, token and hostname
 * checks, several streams over one tunnel, failure of a single stream, reload failure, shutdown
 * during the handshake, named routing and heartbeats. Each test gets a fresh echo server as route
 * target and two ports chosen by freePort. Every runtime started is stopped after the test, and
 * all runtimes write to one log list that the tests search for expected messages.
 */
package me.brarador.plugin;

import static me.brarador.plugin.TestSupport.await;
import static me.brarador.plugin.TestSupport.freePort;
import static me.brarador.plugin.TestSupport.portFree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.brarador.common.AgentConfig;
import me.brarador.common.AgentConfigIO;
import me.brarador.common.AuthPayloads;
import me.brarador.common.Frame;
import me.brarador.common.FrameCodec;
import me.brarador.common.FrameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Frontends and backends started through PluginRuntime, as the plug-ins start them, on 127.0.0.1.
 */
class TunnelJobsTest {
    @TempDir
    Path folder;
    /**
     * Synchronized because messages can arrive from the runtimes' threads while the test thread
     * searches the list.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<PluginRuntime> runtimes = new ArrayList<>();
    private TestSupport.EchoServer target;
    private int tunnelPort;
    private int routePort;

    @BeforeEach
    void setUp() throws IOException {
        target = new TestSupport.EchoServer();
        // The frontend listens for backends on tunnelPort and accepts players for route game on
        // routePort.
        tunnelPort = freePort();
        routePort = freePort();
    }

    @AfterEach
    void tearDown() throws IOException {
        runtimes.forEach(PluginRuntime::stop);
        target.close();
    }

    /**
     * TLS is on with autoGenerate, so the first start creates a keystore. Extra lines can override
     * any base key, but only while this node's config file does not exist yet.
     */
    private PluginRuntime frontend(String... extra) throws IOException {
        return start("front", AgentConfig.Role.FRONTEND, "bungee-default.properties", List.of("role=frontend",
                "nodeName=front", "tunnel.authToken=shared-token", "tunnel.listenHost=127.0.0.1",
                "tunnel.listenPort=" + tunnelPort, "tunnel.tls.enabled=true", "tunnel.tls.autoGenerate=true",
                "route.game.frontendBindPort=" + routePort), extra);
    }

    /**
     * Backends dial tunnelPort, retry after 100 to 200 ms, trust the first certificate they see,
     * and send route game to the echo server. Each name gets its own data folder.
     */
    private PluginRuntime backend(String name, String... extra) throws IOException {
        return start(name, AgentConfig.Role.BACKEND, "paper-default.properties", List.of("role=backend",
                "nodeName=" + name, "tunnel.authToken=shared-token", "tunnel.connectHost=127.0.0.1",
                "tunnel.connectPort=" + tunnelPort, "tunnel.reconnectInitialMillis=100", "tunnel.reconnectMaxMillis=200",
                "tunnel.tls.enabled=true", "tunnel.tls.trustOnFirstUse=true",
                "route.game.backendTargetPort=" + target.port()), extra);
    }

    // Later lines win, so extra lines override the base ones. An existing file is kept.
    private PluginRuntime start(String name, AgentConfig.Role role, String resource, List<String> base, String... extra)
            throws IOException {
        Path dataFolder = folder.resolve(name);
        if (!Files.exists(dataFolder.resolve("config.properties"))) {
            List<String> lines = new ArrayList<>(base);
            lines.addAll(List.of(extra));
            TestSupport.writeConfig(dataFolder, lines);
        }
        PluginRuntime runtime = new PluginRuntime(TestSupport.recordingLogger(log));
        // If the start fails, the assertion message lists the runtime's status lines.
        assertTrue(runtime.start(dataFolder, resource, role), () -> String.join("\n", runtime.statusLines()));
        runtimes.add(runtime);
        return runtime;
    }

    private static Socket client(int port) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A read that waits 10 s fails the test with a timeout instead of hanging it.
        socket.setSoTimeout(10_000);
        return socket;
    }

    private static String exchange(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        // Reads as many bytes as the text has chars, which matches only for ASCII text. readNBytes
        // blocks until all the bytes arrive or the stream ends, so a closed stream yields a
        // shorter string.
        return new String(socket.getInputStream().readNBytes(text.length()), StandardCharsets.UTF_8);
    }

    private static String lastEvent(PluginRuntime runtime) {
        return runtime.status().lastEvent();
    }

    @Test
    void frontendMakesItsCertificateOnceAndReusesIt() throws Exception {
        PluginRuntime front = frontend();
        Path config = folder.resolve("front/config.properties");
        assertTrue(Files.exists(folder.resolve("front/certs/frontend.p12")));
        assertTrue(Files.readString(config).contains("tunnel.tls.keyStore=certs/frontend.p12"));
        // 41 is the length of the prefix: 10 + 14 + 4 + 13 for 'Generated ', 'DirtSimpleP2P ',
        // 'TLS ' and 'certificate: '. What remains is the certificate identifier as logged.
        String generated = log.stream().filter(line -> line.startsWith("Generated DirtSimpleP2P TLS certificate: "))
                .findFirst().orElseThrow().substring(41);

        front.stop();
        // The second start keeps the config written by the first, including the keyStore line
        // added after generation.
        frontend();
        assertTrue(log.contains("Using existing DirtSimpleP2P TLS certificate: " + generated), log::toString);
    }

    @Test
    void carriesSeveralConnectionsBothWaysAndClosesTheOtherEnd() throws Exception {
        PluginRuntime front = frontend();
        backend("back");
        await("tunnel", () -> front.status().tunnelConnected());

        List<Socket> clients = List.of(client(routePort), client(routePort), client(routePort));
        for (int i = 0; i < clients.size(); i++) {
            assertEquals("hello " + i, exchange(clients.get(i), "hello " + i));
        }
        assertEquals(3, front.status().activeStreams());

        // Closing a player must reach the target as end of stream, which EchoServer counts.
        clients.get(0).close();
        await("target to see the close", () -> target.endsSeen.get() == 1);
        // quit makes the target close its socket without counting an end. The tunnel must then
        // close this player, while the third stream keeps working.
        clients.get(1).getOutputStream().write("quit".getBytes(StandardCharsets.UTF_8));
        assertEquals(-1, clients.get(1).getInputStream().read());
        assertEquals("still open", exchange(clients.get(2), "still open"));
    }

    @Test
    void refusesBackendWithAnotherToken() throws Exception {
        PluginRuntime front = frontend();
        PluginRuntime back = backend("back", "tunnel.authToken=another-token");

        await("refusal", () -> lastEvent(back).contains("Frontend rejected authentication: authentication failed"));
        assertTrue(lastEvent(front).contains("Backend authentication failed for node=back"));
        assertEquals(0, front.status().connectedTunnels());
    }

    @Test
    void pinsFirstCertificateAndRefusesAnotherAfterRestart() throws Exception {
        PluginRuntime front = frontend();
        PluginRuntime back = backend("back");
        await("tunnel", () -> back.status().tunnelConnected());
        await("saved pin", () -> log.stream().anyMatch(line -> line.startsWith("Saved frontend TLS certificate pin")));
        AgentConfig saved = AgentConfigIO.load(folder.resolve("back/config.properties"));
        // The backend writes the first certificate's fingerprint into its config, both as the
        // tunnel pin and on the first frontend endpoint, and it logs that fingerprint.
        assertEquals(saved.tls().pinnedCertificateSha256(), saved.frontends().get(0).pinnedCertificateSha256());
        assertTrue(log.stream().anyMatch(line -> line.endsWith(saved.tls().pinnedCertificateSha256())));

        // A new frontend certificate: the running backend and a restarted one both refuse it.
        front.stop();
        // Deleting the keystore makes the next frontend start generate a new certificate, which
        // the pinned backends must see as a different fingerprint.
        Files.delete(folder.resolve("front/certs/frontend.p12"));
        frontend();
        await("changed certificate refused", () -> lastEvent(back).contains("fingerprint mismatch"));
        back.stop();
        // The restarted backend reads the pin saved in its existing config, so it refuses the new
        // certificate from its first attempt.
        PluginRuntime restarted = backend("back");
        await("pinned certificate refused", () -> lastEvent(restarted).contains("fingerprint mismatch"));
        assertTrue(!restarted.status().tunnelConnected());
    }

    @Test
    void trustStoreWithoutPinNeedsTheDialledHostInTheCertificate() throws Exception {
        PluginRuntime front = frontend("nodeName=localhost");
        AgentConfig tls = AgentConfigIO.load(folder.resolve("front/config.properties"));
        // The frontend's own keystore and password serve as the backend's trust store, so trust
        // comes from the store and not from a pin.
        String store = "tunnel.tls.trustStore=" + tls.tls().keyStorePath();
        String password = "tunnel.tls.trustStorePassword=" + tls.tls().keyStorePassword();
        PluginRuntime byAddress = backend("by-address", "tunnel.tls.trustOnFirstUse=false", store, password);
        await("address refused", () -> lastEvent(byAddress).contains("No subject alternative names"));
        backend("by-name", "tunnel.tls.trustOnFirstUse=false", store, password, "tunnel.connectHost=localhost");
        await("name accepted", () -> lastEvent(front).equals("backend authenticated: by-name"));
    }

    // Writes until the socket fails, and resets the other end of the route once the tunnel's writes to it are stuck.
    private static void floodThenReset(Socket writer, Socket reset) throws Exception {
        // The flood runs on its own virtual thread and ends when a write fails. One second is
        // allowed for the unread data to fill the socket buffers and stall the tunnel's writes.
        Thread.ofVirtual().start(() -> {
            try {
                while (true) {
                    writer.getOutputStream().write(new byte[64 * 1024]);
                }
            } catch (IOException ignored) {
            }
        });
        Thread.sleep(1000);
        // Linger on with a zero timeout makes close send a reset instead of an orderly end of
        // stream.
        reset.setSoLinger(true, 0);
        reset.close();
    }

    @Test
    void aPlayerOrTargetThatStopsReadingAndResetsEndsOnlyItsOwnStream() throws Exception {
        int sinkPort = freePort();
        try (ServerSocket sink = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            PluginRuntime front = frontend("route.sink.frontendBindPort=" + sinkPort);
            backend("back", "route.sink.backendTargetPort=" + sink.getLocalPort());
            await("tunnel", () -> front.status().tunnelConnected());
            Socket kept = client(routePort);
            assertEquals("before", exchange(kept, "before"));

            Socket player = client(sinkPort);
            // First the target floods a player that never reads, and the player then resets. The
            // game stream must still echo afterwards.
            floodThenReset(sink.accept(), player);
            assertEquals("after player", exchange(kept, "after player"));

            Socket otherPlayer = client(sinkPort);
            // Then the roles swap: a player floods the sink's unread socket, and the target side
            // resets.
            floodThenReset(otherPlayer, sink.accept());
            assertEquals("after target", exchange(kept, "after target"));
        }
    }

    @Test
    void failedReloadReleasesWhatTheNewAgentBound() throws Exception {
        PluginRuntime front = frontend();
        Path config = folder.resolve("front/config.properties");
        try (ServerSocket busy = new ServerSocket(0)) {
            // The route port now points at a port held open by busy, so the new agent cannot bind
            // it and the reload fails.
            ConfigFileEditor.setProperty(config, "route.game.frontendBindPort", String.valueOf(busy.getLocalPort()));
            assertTrue(front.reloadFromConfig().startsWith("Reload failed: "));
        }
        // After the failed reload the tunnel port must become free, so whatever the new agent
        // bound before failing has been closed.
        await("tunnel port released", () -> portFree(tunnelPort));
        ConfigFileEditor.setProperty(config, "route.game.frontendBindPort", String.valueOf(routePort));
        assertEquals("Reloaded DirtSimpleP2P config and restarted the tunnel agent.", front.reloadFromConfig());
    }

    // Authenticates as a backend over the socket, running the step between the challenge and the answer.
    private static FrameCodec authenticateAs(String node, Socket socket, Runnable beforeResponse) throws IOException {
        FrameCodec codec = new FrameCodec(socket.getInputStream(), socket.getOutputStream());
        // Uses protocol version 1 and role backend, the same values the hello round trip uses; the
        // token matches the one frontend() writes.
        AuthPayloads.Hello hello = new AuthPayloads.Hello(1, "backend", node, AuthPayloads.randomNonce());
        codec.writeFrame(new Frame(FrameType.HELLO, 0, AuthPayloads.encodeHello(hello)));
        AuthPayloads.Challenge challenge = AuthPayloads.decodeChallenge(codec.readFrame().payload());
        beforeResponse.run();
        codec.writeFrame(new Frame(FrameType.AUTH_RESPONSE, 0,
                AuthPayloads.computeResponse("shared-token", hello, challenge)));
        // Fails unless the frontend accepts; the returned codec carries the frames that follow.
        assertEquals(FrameType.AUTH_OK, codec.readFrame().type());
        return codec;
    }

    @Test
    void stopDuringTheHandshakeClosesTheTunnelThatAuthenticatesAfterIt() throws Exception {
        // A bare server socket on tunnelPort plays the frontend with plain frames, which is why
        // this backend turns TLS off.
        try (ServerSocket fakeFrontend = new ServerSocket(tunnelPort, 50, InetAddress.getLoopbackAddress())) {
            PluginRuntime back = backend("back", "tunnel.tls.enabled=false");
            try (Socket socket = fakeFrontend.accept()) {
                // Three seconds bound every read, so a backend that stops answering fails the test
                // instead of hanging it.
                socket.setSoTimeout(3_000);
                FrameCodec codec = new FrameCodec(socket.getInputStream(), socket.getOutputStream());
                assertEquals(FrameType.HELLO, codec.readFrame().type());
                // The backend is stopped right after its hello. It must still finish the
                // handshake, and once AUTH_OK arrives it must close the tunnel with the reason in
                // the payload.
                back.stop();
                codec.writeFrame(new Frame(FrameType.AUTH_CHALLENGE, 0, AuthPayloads.randomNonce()));
                assertEquals(FrameType.AUTH_RESPONSE, codec.readFrame().type());
                codec.writeFrame(Frame.empty(FrameType.AUTH_OK, 0));
                assertEquals("backend shutting down", new String(codec.readFrame().payload(), StandardCharsets.UTF_8));
            }
        }

        // The fake frontend's socket is closed by now, so this frontend can bind tunnelPort. Here
        // the stop runs between challenge and answer, and the frontend must end the late tunnel
        // right after AUTH_OK.
        PluginRuntime front = frontend("tunnel.tls.enabled=false");
        try (Socket late = client(tunnelPort)) {
            FrameCodec codec = authenticateAs("late", late, front::stop);
            assertEquals("frontend shutting down", new String(codec.readFrame().payload(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void routeGoesToItsNamedBackendAndNeedsOneWithoutIt() throws Exception {
        int namedPort = freePort();
        // route.named is tied to b2, while route game names no backend node.
        PluginRuntime front = frontend("route.named.frontendBindPort=" + namedPort, "route.named.backendNode=b2");
        // b1's target is a port picked by freePort that nothing in the test listens on, so only a
        // connection sent to b2 can echo.
        backend("b1", "route.named.backendTargetPort=" + freePort());
        backend("b2", "route.named.backendTargetPort=" + target.port());
        await("two tunnels", () -> front.status().connectedTunnels() == 2);

        try (Socket named = client(namedPort); Socket ambiguous = client(routePort)) {
            assertEquals("to b2", exchange(named, "to b2"));
            // With two backends connected and no backendNode set, the frontend closes the game
            // connection at once.
            assertEquals(-1, ambiguous.getInputStream().read());
        }
    }

    @Test
    void dropsSilentPeerKeepsLiveOneAndBackendReconnectsWhenFrontendReturns() throws Exception {
        // Pings go out every 100 ms and a peer is dropped after 3 misses, so about 300 ms of
        // silence. TLS is off so that authenticateAs can speak plain frames.
        String[] fastHeartbeat = {"tunnel.tls.enabled=false", "tunnel.heartbeatIntervalMillis=100",
                "tunnel.heartbeatMissesBeforeDisconnect=3"};
        PluginRuntime front = frontend(fastHeartbeat);

        // A peer that authenticates, then never answers a PING.
        try (Socket silent = client(tunnelPort)) {
            FrameCodec codec = authenticateAs("silent", silent, () -> { });
            Frame last = null;
            // Reads every frame until a clean end of stream and keeps the last one, which must be
            // the frontend's GOAWAY.
            for (Frame frame = codec.readFrame(); frame != null; frame = codec.readFrame()) {
                last = frame;
            }
            assertEquals(FrameType.GOAWAY, last.type());
            assertTrue(new String(last.payload(), StandardCharsets.UTF_8).startsWith("heartbeat timeout"));
        }

        PluginRuntime back = backend("back", fastHeartbeat);
        await("tunnel", () -> back.status().tunnelConnected());
        // 600 ms is twice the silence that dropped the fake peer, so a live backend must be
        // answering pings to stay counted.
        Thread.sleep(600);
        assertEquals(1, front.status().connectedTunnels());

        // Stop frees both ports, once the closed listeners' accept threads have woken; the backend
        // reconnects once a frontend listens again.
        front.stop();
        await("tunnel down", () -> !back.status().tunnelConnected());
        for (int port : new int[]{tunnelPort, routePort}) {
            await("port " + port + " freed", () -> portFree(port));
        }
        // No extra lines are passed here, but the existing config is kept, so TLS stays off and
        // heartbeats stay fast, matching the backend.
        frontend();
        await("reconnect", () -> back.status().tunnelConnected());
    }
}
