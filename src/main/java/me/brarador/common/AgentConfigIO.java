package me.brarador.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads config.properties. Relative store paths resolve against the file's folder.
 */
public final class AgentConfigIO {
    private AgentConfigIO() {
    }

    public static AgentConfig load(Path configPath) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(configPath)) {
            properties.load(input);
        }
        Path folder = configPath.toAbsolutePath().getParent();

        AgentConfig.TunnelConfig tunnel = new AgentConfig.TunnelConfig(
                text(properties, "tunnel.listenHost", "0.0.0.0"),
                integer(properties, "tunnel.listenPort", 0),
                text(properties, "tunnel.connectHost", ""),
                integer(properties, "tunnel.connectPort", 0),
                integer(properties, "tunnel.connectTimeoutMillis", 5000),
                text(properties, "tunnel.authToken", ""),
                number(properties, "tunnel.reconnectInitialMillis", 1000),
                number(properties, "tunnel.reconnectMaxMillis", 30000),
                number(properties, "tunnel.heartbeatIntervalMillis", 5000),
                integer(properties, "tunnel.heartbeatMissesBeforeDisconnect", 3),
                number(properties, "tunnel.heartbeatTimeoutMillis", 30000));
        AgentConfig.TlsConfig tls = new AgentConfig.TlsConfig(
                flag(properties, "tunnel.tls.enabled"),
                flag(properties, "tunnel.tls.autoGenerate"),
                path(properties, folder, "tunnel.tls.keyStore"),
                text(properties, "tunnel.tls.keyStorePassword", ""),
                path(properties, folder, "tunnel.tls.trustStore"),
                text(properties, "tunnel.tls.trustStorePassword", ""),
                flag(properties, "tunnel.tls.requireClientAuth"),
                flag(properties, "tunnel.tls.trustOnFirstUse"),
                text(properties, "tunnel.tls.pinnedCertificateSha256", ""));

        List<AgentConfig.RouteConfig> routes = new ArrayList<>();
        for (String name : names(properties, "route.", "")) {
            String prefix = "route." + name + ".";
            routes.add(new AgentConfig.RouteConfig(name,
                    text(properties, prefix + "frontendBindHost", "127.0.0.1"),
                    integer(properties, prefix + "frontendBindPort", 0),
                    text(properties, prefix + "backendTargetHost", "127.0.0.1"),
                    integer(properties, prefix + "backendTargetPort", 0),
                    text(properties, prefix + "backendNode", "")));
        }

        // Named frontends are those with a connect address; without any, tunnel.connect* is the
        // endpoint "default".
        List<AgentConfig.FrontendEndpointConfig> frontends = new ArrayList<>();
        for (String name : names(properties, "frontend.", ".connect")) {
            String prefix = "frontend." + name + ".";
            frontends.add(new AgentConfig.FrontendEndpointConfig(name,
                    text(properties, prefix + "connectHost", ""),
                    integer(properties, prefix + "connectPort", 0),
                    text(properties, prefix + "tls.pinnedCertificateSha256", "")));
        }
        if (frontends.isEmpty() && !tunnel.connectHost().isBlank()) {
            frontends.add(new AgentConfig.FrontendEndpointConfig("default", tunnel.connectHost(), tunnel.connectPort(),
                    text(properties, "frontend.default.tls.pinnedCertificateSha256", "")));
        }

        return new AgentConfig(role(properties), text(properties, "nodeName", ""), tunnel, tls,
                List.copyOf(routes), List.copyOf(frontends));
    }

    private static AgentConfig.Role role(Properties properties) {
        String value = text(properties, "role", "");
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "frontend" -> AgentConfig.Role.FRONTEND;
            case "backend" -> AgentConfig.Role.BACKEND;
            default -> throw new IllegalArgumentException("role must be frontend or backend but is '" + value + "'");
        };
    }

    /**
     * The <name> parts of keys "prefix<name><marker>...", sorted.
     */
    private static Set<String> names(Properties properties, String prefix, String marker) {
        Set<String> names = new TreeSet<>();
        for (String key : properties.stringPropertyNames()) {
            int dot = key.indexOf('.', prefix.length());
            if (key.startsWith(prefix) && dot > prefix.length() && key.startsWith(marker, dot)) {
                names.add(key.substring(prefix.length(), dot));
            }
        }
        return names;
    }

    private static String text(Properties properties, String key, String fallback) {
        return properties.getProperty(key, fallback).trim();
    }

    private static boolean flag(Properties properties, String key) {
        return Boolean.parseBoolean(text(properties, key, "false"));
    }

    private static Path path(Properties properties, Path folder, String key) {
        String value = text(properties, key, "");
        return value.isEmpty() ? null : folder.resolve(value).normalize();
    }

    private static long number(Properties properties, String key, long fallback) {
        String value = text(properties, key, Long.toString(fallback));
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " must be a whole number but is '" + value + "'");
        }
    }

    private static int integer(Properties properties, String key, int fallback) {
        long value = number(properties, key, fallback);
        if (value != (int) value) {
            throw new IllegalArgumentException(key + " is out of range: " + value);
        }
        return (int) value;
    }
}
