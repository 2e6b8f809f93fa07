/*
 * A mutable frame: its type can change after creation, while the payload reference is fixed and
 * its bytes are shared, not copied.
 */
package framing;

/**
 * One message of a connection: its type and its payload.
 */
public class Frame {
    public enum Type {
        TEXT, BINARY, PING, PONG, CLOSE
    }

    private Type type;
    /**
     * May be null; DefaultProtocol encodes null as an empty payload.
     */
    private final byte[] payload;

    public Frame(Type type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public byte[] getPayload() {
        return payload;
    }
}
