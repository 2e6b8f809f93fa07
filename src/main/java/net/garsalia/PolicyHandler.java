package net.garsalia;

import framing.Frame;
import framing.PongMessage;

import protocol.DefaultProtocol;
import protocol.Protocol;

import errors.PolicyException;

import java.net.InetSocketAddress;

/**
 * Base class for request handlers.
 *
 * This implementation of {@code RequestHandler} returns a simple policy allowing access to all,
 * answers incoming frames with a pong, and uses the default protocol.
 */
public abstract class PolicyHandler implements RequestHandler
{
    /**
     * Allows any domain, but only on the port this connection is bound to.
     */
    @Override
    public final String getPolicyFile(final ClientConnection connection) throws PolicyException
    {
        final InetSocketAddress localAddress = connection.getLocalAddress();
        // Without a local address there is no port to name.
        if (localAddress == null)
            throw new PolicyException("socket not bound");

        // 90 is only an initial capacity; the buffer grows if needed. The trailing \0 terminates
        // the policy text.
        return new StringBuffer(90).append("<cross-domain-policy>")
                .append("<allow-access-from domain=\"*\" to-ports=\"")
                .append(localAddress.getPort())
                .append("\" />")
                .append("</cross-domain-policy>\0")
                .toString();
    }

    @Override
    public final void handleRequest(final ClientConnection connection, final Frame inFrame)
    {
        final PongMessage out = new PongMessage(inFrame);
        out.setType(Frame.Type.PONG);
        connection.send(out);
    }

    @Override
    public final Protocol createProtocol()
    {
        return new DefaultProtocol();
    }
}
