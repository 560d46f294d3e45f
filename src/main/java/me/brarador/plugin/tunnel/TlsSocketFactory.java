/*
 * Builds the tunnel's listening and dialling sockets from the agent configuration. When TLS is off
 * they are plain TCP sockets; otherwise they come from an SSLContext assembled from optional key
 * and trust stores. The server path binds with address reuse and optional client authentication.
 * The client path picks a certificate pin for the endpoint, connects with a timeout, narrows the
 * protocols, and hands any fingerprint learned during the handshake to a consumer the caller
 * supplies. Both paths share sslContext and enabledProtocols, so each side ends up with the same
 * protocol limits.
 */
package me.brarador.plugin.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.function.Consumer;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import me.brarador.common.AgentConfig;

/**
 * Holds static helpers only, and the private constructor prevents instances.
 */
final class TlsSocketFactory {
    private TlsSocketFactory() {
    }

    static ServerSocket createServerSocket(AgentConfig config) throws IOException, GeneralSecurityException {
        // The bind address is computed before the TLS check so that both branches listen on the
        // same host and port.
        InetSocketAddress bindAddress = new InetSocketAddress(config.tunnel().listenHost(), config.tunnel().listenPort());
        if (!config.tls().enabled()) {
            ServerSocket serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(bindAddress);
            return serverSocket;
        }

        // Null is passed for the pinning manager, so the server checks peers only against the
        // configured trust store, or against the platform default when no trust store path is set.
        SSLContext context = sslContext(
                config.tls().keyStorePath(),
                config.tls().keyStorePassword(),
                config.tls().trustStorePath(),
                config.tls().trustStorePassword(),
                null
        );
        ServerSocketFactory factory = context.getServerSocketFactory();
        SSLServerSocket serverSocket = (SSLServerSocket) factory.createServerSocket();
        serverSocket.setReuseAddress(true);
        // Client certificates are demanded only when configured, and the trust store then decides
        // which of them pass.
        serverSocket.setNeedClientAuth(config.tls().requireClientAuth());
        // Connections accepted by this server socket inherit the enabled protocol list.
        serverSocket.setEnabledProtocols(enabledProtocols(serverSocket.getSupportedProtocols()));
        serverSocket.bind(bindAddress);
        return serverSocket;
    }

    static Socket createClientSocket(AgentConfig config) throws IOException, GeneralSecurityException {
        // The consumer is a no-op, so a fingerprint learned through this overload is discarded.
        return createClientSocket(config, ignored -> {
        });
    }

    /**
     * Creates a client tunnel socket and reports a learned TOFU fingerprint after the TLS handshake.
     */
    static Socket createClientSocket(AgentConfig config, Consumer<String> learnedFingerprintConsumer)
            throws IOException, GeneralSecurityException {
        // Wraps the single configured connect host, port and global pin as an endpoint named
        // "default", so the one-endpoint setup reuses the per-endpoint path.
        AgentConfig.FrontendEndpointConfig endpoint = new AgentConfig.FrontendEndpointConfig(
                "default",
                config.tunnel().connectHost(),
                config.tunnel().connectPort(),
                config.tls().pinnedCertificateSha256()
        );
        return createClientSocket(config, endpoint, learnedFingerprintConsumer);
    }

    /**
     * Creates a client tunnel socket for one frontend endpoint and optionally applies that endpoint pin.
     */
    static Socket createClientSocket(
            AgentConfig config,
            AgentConfig.FrontendEndpointConfig endpoint,
            Consumer<String> learnedFingerprintConsumer)
            throws IOException, GeneralSecurityException {
        // Stays null when TLS is off, or when there is no pin and trust-on-first-use is disabled;
        // that null later turns on hostname verification.
        PinnedCertificateTrustManager pinningTrustManager = null;
        Socket socket;
        if (!config.tls().enabled()) {
            socket = SocketFactory.getDefault().createSocket();
        } else {
            pinningTrustManager = pinningTrustManager(config, endpoint);
            SSLContext context = sslContext(
                    config.tls().keyStorePath(),
                    config.tls().keyStorePassword(),
                    config.tls().trustStorePath(),
                    config.tls().trustStorePassword(),
                    pinningTrustManager
            );
            socket = context.getSocketFactory().createSocket();
        }
        // These options are set before connect, so they apply to the connection from the start.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        // connectTimeoutMillis bounds only the TCP connect, not the TLS handshake that follows.
        socket.connect(new InetSocketAddress(endpoint.connectHost(), endpoint.connectPort()), config.tunnel().connectTimeoutMillis());
        if (socket instanceof SSLSocket sslSocket) {
            // Protocols are narrowed after connect but before startHandshake, which is where they
            // take effect.
            sslSocket.setEnabledProtocols(enabledProtocols(sslSocket.getSupportedProtocols()));
            // Without a pinning manager the trust store or platform defaults check the chain, so
            // the certificate must also name the host that was dialled.
            if (pinningTrustManager == null) {
                SSLParameters parameters = sslSocket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(parameters);
            }
            // The handshake runs explicitly here rather than on the first I/O, so trust failures
            // are thrown from this method and a learned fingerprint can be read just below.
            sslSocket.startHandshake();
            if (pinningTrustManager != null && pinningTrustManager.learnedFingerprint() != null) {
                learnedFingerprintConsumer.accept(pinningTrustManager.learnedFingerprint());
            }
        }
        return socket;
    }

    private static SSLContext sslContext(
            Path keyStorePath,
            String keyStorePassword,
            Path trustStorePath,
            String trustStorePassword,
            TrustManager pinningTrustManager)
            throws IOException, GeneralSecurityException {
        // With no key store path, the keyManagers argument to init is null.
        KeyManager[] keyManagers = keyStorePath == null ? null : keyManagers(keyStorePath, keyStorePassword);
        TrustManager[] trustManagers;
        if (pinningTrustManager != null) {
            // A pinning manager replaces the trust store entirely, so trustStorePath is ignored in
            // this case.
            trustManagers = new TrustManager[]{pinningTrustManager};
        } else {
            // Null trust managers make SSLContext.init fall back to the platform default trust.
            trustManagers = trustStorePath == null ? null : trustManagers(trustStorePath, trustStorePassword);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default randomness source.
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    private static PinnedCertificateTrustManager pinningTrustManager(AgentConfig config, AgentConfig.FrontendEndpointConfig endpoint) {
        // The endpoint's own pin wins, and a blank one falls back to the global pin. If both are
        // blank but trust-on-first-use is on, a manager is still built with a blank pin.
        String pinnedCertificate = endpoint.pinnedCertificateSha256().isBlank()
                ? config.tls().pinnedCertificateSha256()
                : endpoint.pinnedCertificateSha256();
        // Returning null sends the client back to trust-store checking with hostname verification.
        if (pinnedCertificate.isBlank() && !config.tls().trustOnFirstUse()) {
            return null;
        }
        return new PinnedCertificateTrustManager(pinnedCertificate, config.tls().trustOnFirstUse());
    }

    private static KeyManager[] keyManagers(Path keyStorePath, String password)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = loadStore(keyStorePath, password);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks both the store and its private keys.
        factory.init(keyStore, password.toCharArray());
        return factory.getKeyManagers();
    }

    private static TrustManager[] trustManagers(Path trustStorePath, String password)
            throws IOException, GeneralSecurityException {
        KeyStore trustStore = loadStore(trustStorePath, password);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust manager factory takes no password; the password is needed only to load the
        // store.
        factory.init(trustStore);
        return factory.getTrustManagers();
    }

    private static KeyStore loadStore(Path path, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // try-with-resources closes the file even if load throws, for example on a wrong password.
        try (InputStream input = Files.newInputStream(path)) {
            store.load(input, password.toCharArray());
        }
        return store;
    }

    // Restricts to TLSv1.3/TLSv1.2 when available, otherwise keeps everything supported.
    private static String[] enabledProtocols(String[] supported) {
        boolean tls13 = false;
        boolean tls12 = false;
        // Example: when {TLSv1, TLSv1.2, TLSv1.3} is supported, the result is {TLSv1.3, TLSv1.2};
        // when only {TLSv1, TLSv1.1} is supported, that array comes back unchanged.
        for (String protocol : supported) {
            if ("TLSv1.3".equals(protocol)) {
                tls13 = true;
            }
            if ("TLSv1.2".equals(protocol)) {
                tls12 = true;
            }
        }
        if (tls13 && tls12) {
            return new String[]{"TLSv1.3", "TLSv1.2"};
        }
        if (tls13) {
            return new String[]{"TLSv1.3"};
        }
        if (tls12) {
            return new String[]{"TLSv1.2"};
        }
        // Returns the input array itself, not a copy.
        return supported;
    }
}
