package me.brarador.common;

import java.nio.charset.StandardCharsets;

/**
 * Payload of STREAM_OPEN: the route's name in UTF-8.
 */
public record StreamOpenPayload(String routeName) {
    public byte[] encode() {
        return routeName.getBytes(StandardCharsets.UTF_8);
    }

    public static StreamOpenPayload decode(byte[] payload) {
        return new StreamOpenPayload(new String(payload, StandardCharsets.UTF_8));
    }
}
