/*
 * Checks the frame codec and the authentication payloads at byte level. The first test writes one
 * frame into a buffer and reads it back through a second codec. It then feeds readFrame input that
 * is cut short, input with a refused type byte, and input with an oversized length. The second
 * test builds a hello and a challenge by encoding and then decoding them, and shows which inputs
 * change the computed response.
 */
package me.brarador.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WireProtocolTest {
    /**
     * Wraps the bytes as the codec's input; the output stream only collects whatever the codec
     * writes, and no test reads it.
     */
    private static FrameCodec reading(byte[] bytes) {
        return new FrameCodec(new ByteArrayInputStream(bytes), new ByteArrayOutputStream());
    }

    @Test
    void codecEndsCleanlyBetweenFramesAndRefusesBrokenOnes() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new FrameCodec(new ByteArrayInputStream(new byte[0]), wire)
                .writeFrame(new Frame(FrameType.STREAM_DATA, 7L, new byte[]{1, 2, 3}));
        byte[] frame = wire.toByteArray();

        FrameCodec codec = reading(frame);
        Frame read = codec.readFrame();
        assertEquals(FrameType.STREAM_DATA, read.type());
        assertEquals(7L, read.streamId());
        assertArrayEquals(new byte[]{1, 2, 3}, read.payload());
        // The stream runs out exactly at a frame boundary, so readFrame returns null rather than
        // throwing.
        assertNull(codec.readFrame());

        // Dropping the last payload byte ends the stream inside a frame, which must surface as
        // EOFException rather than null.
        assertThrows(EOFException.class, () -> reading(Arrays.copyOf(frame, frame.length - 1)).readFrame());
        // Thirteen bytes make a header with zero length whose type byte the codec refuses with
        // ProtocolException.
        assertThrows(ProtocolException.class, () -> reading(new byte[]{99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}).readFrame());
        // The header is built as one type byte, an eight-byte stream id and a four-byte length, 1
        // + 8 + 4 = 13 bytes. No payload follows, so getting ProtocolException instead of
        // EOFException shows the length is checked before any payload is read.
        byte[] oversized = ByteBuffer.allocate(13).put((byte) FrameType.PING.code()).putLong(0L)
                .putInt(FrameCodec.MAX_PAYLOAD_BYTES + 1).array();
        assertThrows(ProtocolException.class, () -> reading(oversized).readFrame());
    }

    @Test
    void authResponseFitsOneTokenHelloAndChallengeOnly() throws Exception {
        AuthPayloads.Hello hello = AuthPayloads.decodeHello(AuthPayloads.encodeHello(
                new AuthPayloads.Hello(1, "backend", "node-a", AuthPayloads.randomNonce())));
        AuthPayloads.Challenge challenge = AuthPayloads.decodeChallenge(
                AuthPayloads.encodeChallenge(new AuthPayloads.Challenge(AuthPayloads.randomNonce())));
        byte[] response = AuthPayloads.computeResponse("token", hello, challenge);

        // The same token, hello and challenge give the same bytes. Each check after this changes
        // one input: first the token, then the challenge nonce, then only the hello's node name.
        assertArrayEquals(response, AuthPayloads.computeResponse("token", hello, challenge));
        assertFalse(AuthPayloads.constantTimeEquals(response, AuthPayloads.computeResponse("other", hello, challenge)));
        assertFalse(AuthPayloads.constantTimeEquals(response, AuthPayloads.computeResponse("token", hello,
                new AuthPayloads.Challenge(AuthPayloads.randomNonce()))));
        assertFalse(AuthPayloads.constantTimeEquals(response, AuthPayloads.computeResponse("token",
                new AuthPayloads.Hello(1, "backend", "node-b", hello.nonce()), challenge)));

        // Each decoder reports malformed bytes as ProtocolException.
        assertThrows(ProtocolException.class, () -> AuthPayloads.decodeHello(new byte[]{0, 0, 0, 1, 0}));
        assertThrows(ProtocolException.class, () -> AuthPayloads.decodeChallenge(new byte[3]));
        assertThrows(ProtocolException.class, () -> AuthPayloads.decodeResponse(new byte[3]));
    }
}
