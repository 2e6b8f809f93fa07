/*
 * Lets a handler read a connection's local address and send frames to it, while the socket stays
 * with the server.
 */
package net.garsalia;

import framing.Frame;

import java.net.InetSocketAddress;

/**
 * A client's connection, as the server that owns its socket hands it to a RequestHandler.
 */
public interface ClientConnection {
    /**
     * The address the connection is bound to on this side, or null while unbound.
     */
    InetSocketAddress getLocalAddress();

    void send(Frame frame);
}
