package me.brarador.common;

import java.io.IOException;

/**
 * A peer broke the tunnel protocol, or asked for something the config does not hold.
 */
public final class ProtocolException extends IOException {
    public ProtocolException(String message) {
        super(message);
    }
}
