package me.brarador.common;

/**
 * One tunnel frame. Stream 0 carries control frames.
 */
public record Frame(FrameType type, long streamId, byte[] payload) {
    public static Frame empty(FrameType type, long streamId) {
        return new Frame(type, streamId, new byte[0]);
    }
}
