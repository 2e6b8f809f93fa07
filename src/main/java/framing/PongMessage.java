/*
 * The pong shares the incoming frame's payload array instead of copying it.
 */
package framing;

/**
 * The answer to a frame: a pong that carries the frame's payload back.
 */
public class PongMessage extends Frame {
    public PongMessage(Frame inFrame) {
        super(Type.PONG, inFrame.getPayload());
    }
}
