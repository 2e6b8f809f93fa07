/*
 * RequestHandler.createProtocol returns one of these, such as DefaultProtocol, to set a
 * connection's wire format.
 */
package protocol;

import framing.Frame;

/**
 * How frames are written to and read from a connection's bytes.
 */
public interface Protocol {
    byte[] encode(Frame frame);

    /**
     * Null when the bytes hold no whole frame.
     */
    Frame decode(byte[] bytes);
}
