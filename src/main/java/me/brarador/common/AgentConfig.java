package me.brarador.common;

import java.nio.file.Path;
import java.util.List;

/**
 * One plugin's settings, as AgentConfigIO reads them from config.properties.
 */
public record AgentConfig(
        Role role,
        String nodeName,
        TunnelConfig tunnel,
        TlsConfig tls,
        List<RouteConfig> routes,
        List<FrontendEndpointConfig> frontends
) {
    public enum Role {
        FRONTEND,
        BACKEND
    }

    public record TunnelConfig(
            String listenHost,
            int listenPort,
            String connectHost,
            int connectPort,
            int connectTimeoutMillis,
            String authToken,
            long reconnectInitialMillis,
            long reconnectMaxMillis,
            long heartbeatIntervalMillis,
            int heartbeatMissesBeforeDisconnect,
            long heartbeatTimeoutMillis
    ) {
    }

    /**
     * Store paths are null when unset; the pin is "" when unset.
     */
    public record TlsConfig(
            boolean enabled,
            boolean autoGenerate,
            Path keyStorePath,
            String keyStorePassword,
            Path trustStorePath,
            String trustStorePassword,
            boolean requireClientAuth,
            boolean trustOnFirstUse,
            String pinnedCertificateSha256
    ) {
    }

    /**
     * backendNode is "" when the route may use whichever single backend is connected.
     */
    public record RouteConfig(
            String name,
            String frontendBindHost,
            int frontendBindPort,
            String backendTargetHost,
            int backendTargetPort,
            String backendNode
    ) {
    }

    public record FrontendEndpointConfig(String name, String connectHost, int connectPort, String pinnedCertificateSha256) {
    }

    public RouteConfig requireRoute(String name) throws ProtocolException {
        for (RouteConfig route : routes) {
            if (route.name().equals(name)) {
                return route;
            }
        }
        throw new ProtocolException("Unknown route: " + name);
    }

    /**
     * Refuses, with a message naming the key, what would make this role's agent fail.
     */
    public void validateOrThrow() {
        require(!nodeName.isBlank(), "nodeName must not be blank");
        require(!tunnel.authToken().isBlank(), "tunnel.authToken must not be blank");
        require(!routes.isEmpty(), "No route configured: add route.<name>.* keys");
        if (role == Role.FRONTEND) {
            requirePort(tunnel.listenPort(), "tunnel.listenPort");
            require(!tls.enabled() || tls.keyStorePath() != null,
                    "tunnel.tls.keyStore must be set when tunnel.tls.enabled=true, or set tunnel.tls.autoGenerate=true");
            for (RouteConfig route : routes) {
                requirePort(route.frontendBindPort(), "route." + route.name() + ".frontendBindPort");
            }
            return;
        }
        require(!frontends.isEmpty(), "A backend needs tunnel.connectHost or frontend.<name>.connectHost");
        for (FrontendEndpointConfig frontend : frontends) {
            requirePort(frontend.connectPort(), "default".equals(frontend.name())
                    ? "tunnel.connectPort" : "frontend." + frontend.name() + ".connectPort");
        }
        for (RouteConfig route : routes) {
            requirePort(route.backendTargetPort(), "route." + route.name() + ".backendTargetPort");
        }
    }

    private static void requirePort(int port, String key) {
        require(port >= 1 && port <= 65535, key + " must be a port from 1 to 65535 but is " + port);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
