/*
 * Runs PolicyExample's text commands over a loopback socket and checks their printed answers, then
 * tests DefaultProtocol's encoding on its own. Each socket test binds first and unbinds at the
 * end.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import framing.Frame;
import protocol.DefaultProtocol;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * PolicyHandler over a real loopback socket.
 */
public class PolicyHandlerTest {
    private final PolicyExample example = new PolicyExample();

    @Test
    public void policyNamesTheBoundPortAndIsRefusedUnbound() throws Exception {
        assertEquals("policy refused: errors.PolicyException: socket not bound", example.command("policy"));
        // The bound port is taken from the bind message and must appear in to-ports. "\\0" in the
        // literal is a backslash and a zero in the expected text.
        String port = example.command("bind").replace("client connected to port ", "");
        assertEquals("policy file: <cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"" + port
                + "\" /></cross-domain-policy>\\0", example.command("policy"));
        example.command("unbind");
    }

    @Test
    public void aFrameIsAnsweredWithAPongCarryingItsPayload() throws Exception {
        example.command("bind");
        assertEquals("answer PONG \"knock knock\"", example.command("ping knock knock"));
        example.command("unbind");
    }

    @Test
    public void defaultProtocolFramesTypeLengthAndPayload() {
        DefaultProtocol protocol = new DefaultProtocol();
        byte[] bytes = protocol.encode(new Frame(Frame.Type.TEXT, "hi".getBytes(StandardCharsets.UTF_8)));
        // A 2-byte payload gives 7 bytes, so framing adds 5. Cutting the bytes to 6 must decode to
        // null, and so must setting the first byte to 9.
        assertEquals(7, bytes.length);
        Frame frame = protocol.decode(bytes);
        assertEquals(Frame.Type.TEXT, frame.getType());
        assertEquals("hi", new String(frame.getPayload(), StandardCharsets.UTF_8));
        assertNull(protocol.decode(java.util.Arrays.copyOf(bytes, 6)));
        bytes[0] = 9;
        assertNull(protocol.decode(bytes));
    }
}
