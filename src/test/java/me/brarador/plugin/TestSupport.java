/*
 * Shared helpers for the plugin tests: writing a config file, picking and probing loopback ports,
 * polling for a condition, capturing log messages, and an echo server used as a route target. The
 * only state kept between calls is the server socket and counter inside each EchoServer.
 */
package me.brarador.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class TestSupport {
    private TestSupport() {
    }

    public static Path writeConfig(Path folder, List<String> lines) throws IOException {
        Files.createDirectories(folder);
        // Creates the folder first and returns the written path; an existing file is replaced by
        // exactly these lines.
        return Files.write(folder.resolve("config.properties"), lines);
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a port, and the port is released when the socket closes
        // on return. The caller gets a port that was free a moment ago, not one that is reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static boolean portFree(int port) {
        // Tries to bind the port on loopback with a backlog of 50. Success means nothing holds the
        // port there, and the probe socket is closed again at once.
        try (ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 s, then fails the test with the given description. The
        // condition is checked before the deadline each round, so a condition that turns true late
        // still passes.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A logger that also adds each message to the list. */
    public static Logger recordingLogger(List<String> messages) {
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Stores the raw message of each record, before any parameter substitution, so
                // tests match the exact text that was passed to the logger.
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** A route target: echoes what it reads, closes on "quit", and counts the ends it sees. */
    public static final class EchoServer implements AutoCloseable {
        /**
         * Counts connections that ended because the client closed its side; connections stopped by
         * quit are not counted.
         */
        public final AtomicInteger endsSeen = new AtomicInteger();
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        public EchoServer() throws IOException {
            Thread.ofVirtual().start(() -> {
                // Accepting goes on until close() shuts the server socket. The accept failure
                // caused by closing is ignored, and the loop test then ends the thread.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        Thread.ofVirtual().start(() -> echo(socket));
                    } catch (IOException ignored) {
                    }
                }
            });
        }

        public int port() {
            return server.getLocalPort();
        }

        private void echo(Socket socket) {
            try (socket; InputStream input = socket.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                // Quit is only seen when a single read returns exactly those four bytes. If it is
                // split across reads or joined with other data, it is echoed like any other text.
                while ((read = input.read(buffer)) != -1 && !new String(buffer, 0, read).equals("quit")) {
                    socket.getOutputStream().write(buffer, 0, read);
                }
                if (read == -1) {
                    endsSeen.incrementAndGet();
                }
            } catch (IOException ignored) {
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
