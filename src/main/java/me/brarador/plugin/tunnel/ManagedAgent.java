/*
 * Agent lifecycle: start may throw anything, status reports state, close throws nothing.
 */
package me.brarador.plugin.tunnel;

public interface ManagedAgent extends AutoCloseable {
    void start() throws Exception;

    TunnelStatus status();

    @Override
    void close();
}
