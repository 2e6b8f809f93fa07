/*
 * Every call except createProtocol takes the connection, so one handler can serve many clients,
 * and createProtocol sets the wire format.
 */
package net.garsalia;

import errors.PolicyException;
import framing.Frame;
import protocol.Protocol;

/**
 * Serves one client connection: its policy file, its incoming frames and its wire protocol.
 */
public interface RequestHandler {
    String getPolicyFile(ClientConnection connection) throws PolicyException;

    void handleRequest(ClientConnection connection, Frame inFrame);

    Protocol createProtocol();
}
