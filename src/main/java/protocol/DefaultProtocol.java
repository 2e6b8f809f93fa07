/*
 * Stateless, so one instance can encode and decode frames for any connection, and decode reads
 * exactly what encode writes.
 */
package protocol;

import framing.Frame;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A frame is one byte of type, four bytes of payload length (big-endian), then the payload.
 */
public class DefaultProtocol implements Protocol {
    @Override
    public byte[] encode(Frame frame) {
        byte[] payload = frame.getPayload() == null ? new byte[0] : frame.getPayload();
        // The type byte is the enum ordinal. Example: PING with payload {7, 8} gives {2, 0, 0, 0,
        // 2, 7, 8}.
        return ByteBuffer.allocate(5 + payload.length).put((byte) frame.getType().ordinal())
                .putInt(payload.length).put(payload).array();
    }

    @Override
    public Frame decode(byte[] bytes) {
        if (bytes.length < 5) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // A signed byte, so type values from 128 to 255 read as negative and are rejected below.
        int type = buffer.get();
        int length = buffer.getInt();
        if (type < 0 || type >= Frame.Type.values().length || length < 0 || bytes.length < 5 + length) {
            return null;
        }
        // Any bytes after the frame's end are ignored.
        return new Frame(Frame.Type.values()[type], Arrays.copyOfRange(bytes, 5, 5 + length));
    }
}
