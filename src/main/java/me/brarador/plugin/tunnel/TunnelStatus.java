/*
 * Immutable record of the tunnel's role, node name, running and connection flags, tunnel and
 * stream counts, TLS setting and last event.
 */
package me.brarador.plugin.tunnel;

import me.brarador.common.AgentConfig;

/**
 * Snapshot of runtime tunnel state.
 */
public record TunnelStatus(
        AgentConfig.Role role,
        String nodeName,
        boolean running,
        boolean tunnelConnected,
        int connectedTunnels,
        int activeStreams,
        boolean tlsEnabled,
        String lastEvent
) {
    /**
     * Stopped means not running, not connected, and both counts zero; callers supply only the
     * identity, TLS flag and event text.
     */
    public static TunnelStatus stopped(AgentConfig.Role role, String nodeName, boolean tlsEnabled, String lastEvent) {
        return new TunnelStatus(role, nodeName, false, false, 0, 0, tlsEnabled, lastEvent);
    }
}
