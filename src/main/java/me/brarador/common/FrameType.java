package me.brarador.common;

/**
 * Each type travels as its one-byte code.
 */
public enum FrameType {
    HELLO(1),
    AUTH_CHALLENGE(2),
    AUTH_RESPONSE(3),
    AUTH_OK(4),
    AUTH_FAILED(5),
    STREAM_OPEN(6),
    STREAM_DATA(7),
    STREAM_CLOSE(8),
    STREAM_RESET(9),
    PING(10),
    PONG(11),
    ERROR(12),
    GOAWAY(13);

    private final int code;

    FrameType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public static FrameType fromCode(int code) throws ProtocolException {
        for (FrameType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new ProtocolException("Unknown frame type code: " + code);
    }
}
