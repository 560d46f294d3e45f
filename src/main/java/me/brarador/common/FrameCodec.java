package me.brarador.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Frames on the wire: type code (1 byte), stream id (8 bytes), payload length (4 bytes), payload.
 * Reads come from one thread; writes may come from many and never interleave.
 */
public final class FrameCodec {
    public static final int MAX_PAYLOAD_BYTES = 1024 * 1024;

    private final DataInputStream input;
    private final DataOutputStream output;

    public FrameCodec(InputStream input, OutputStream output) {
        this.input = new DataInputStream(new BufferedInputStream(input));
        this.output = new DataOutputStream(new BufferedOutputStream(output));
    }

    /**
     * Returns null on a clean end of stream between frames. A frame cut short throws EOFException.
     */
    public Frame readFrame() throws IOException {
        int code = input.read();
        if (code < 0) {
            return null;
        }
        FrameType type = FrameType.fromCode(code);
        long streamId = input.readLong();
        int length = input.readInt();
        if (length < 0 || length > MAX_PAYLOAD_BYTES) {
            throw new ProtocolException("Frame payload length out of range: " + length);
        }
        byte[] payload = new byte[length];
        input.readFully(payload);
        return new Frame(type, streamId, payload);
    }

    public void writeFrame(Frame frame) throws IOException {
        synchronized (output) {
            output.writeByte(frame.type().code());
            output.writeLong(frame.streamId());
            output.writeInt(frame.payload().length);
            output.write(frame.payload());
            output.flush();
        }
    }
}
