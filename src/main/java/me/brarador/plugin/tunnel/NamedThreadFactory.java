package me.brarador.plugin.tunnel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads prefix-1, prefix-2, ... Daemon threads unless told otherwise, so they never hold
 * the host process open.
 */
final class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final boolean daemon;
    private final AtomicInteger nextNumber = new AtomicInteger(1);

    NamedThreadFactory(String prefix) {
        this(prefix, true);
    }

    NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, prefix + "-" + nextNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
