/*
 * Runs a PolicyHandler against a real loopback socket pair, from typed commands. bind makes the
 * pair: the client end goes in client, and the accepted server end goes in SocketConnection, which
 * the handler uses for its local address and to send frames back. Both ends encode and decode with
 * the one Protocol the handler created. ping writes a frame on the client end, reads it whole on
 * the server end for handleRequest, then reads the answer on the client end. ping needs bind
 * first; before it, it throws and main prints it as failed.
 */
package start;

import errors.PolicyException;
import framing.Frame;
import net.garsalia.ClientConnection;
import net.garsalia.PolicyHandler;
import protocol.Protocol;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * PolicyHandler serving a client over a real loopback socket: the policy file, a frame answered
 * with a pong, and the default protocol that carries frames. Commands: bind, unbind, policy,
 * ping &lt;text&gt;, protocol, quit.
 */
public final class PolicyExample {
    private final PolicyHandler handler = new PolicyHandler() {
    };
    private final Protocol protocol = handler.createProtocol();
    private final SocketConnection connection = new SocketConnection();
    private Socket client;

    /**
     * The server's side of one client's socket, as a ClientConnection.
     */
    public final class SocketConnection implements ClientConnection {
        private Socket socket;

        @Override
        public InetSocketAddress getLocalAddress() {
            // Null until bind and again after unbind, so callers can tell there is no live
            // connection.
            return socket == null || socket.isClosed() ? null : (InetSocketAddress) socket.getLocalSocketAddress();
        }

        @Override
        public void send(Frame frame) {
            try {
                socket.getOutputStream().write(protocol.encode(frame));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                // send cannot throw checked exceptions, so write failures are wrapped.
                throw new UncheckedIOException(e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        PolicyExample example = new PolicyExample();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("policy handler ready; commands: bind, unbind, policy, ping <text>, protocol, quit");
        // Ends on quit or at the end of input; either way, unbind then closes any open sockets.
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            try {
                System.out.println(example.command(line.trim()));
            } catch (IOException | RuntimeException e) {
                System.out.println(line + " failed: " + e);
            }
        }
        example.command("unbind");
    }

    public String command(String line) throws IOException {
        String[] words = line.split("\\s+", 2);
        switch (words[0]) {
            case "bind":
                // Port 0 takes any free port. The backlog of one holds the client's connection, so
                // the client can connect before accept, and accept then returns at once. Only the
                // listening socket is closed at the end of the block.
                try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                    connection.socket = server.accept();
                }
                return "client connected to port " + connection.getLocalAddress().getPort();
            case "unbind":
                if (client != null) {
                    client.close();
                    connection.socket.close();
                }
                return "connection closed";
            case "policy":
                try {
                    // NUL characters are printed as the two characters \0, so they show in the
                    // output.
                    return "policy file: " + handler.getPolicyFile(connection).replace("\0", "\\0");
                } catch (PolicyException e) {
                    return "policy refused: " + e;
                }
            case "ping":
                byte[] payload = (words.length > 1 ? words[1] : "").getBytes(StandardCharsets.UTF_8);
                client.getOutputStream().write(protocol.encode(new Frame(Frame.Type.PING, payload)));
                // This works on a single thread because the ping's bytes are already buffered
                // before the server end reads them.
                handler.handleRequest(connection, readFrame(connection.socket.getInputStream()));
                Frame answer = readFrame(client.getInputStream());
                return "answer " + answer.getType() + " \"" + new String(answer.getPayload(), StandardCharsets.UTF_8) + "\"";
            case "protocol":
                return "protocol " + protocol.getClass().getName();
            default:
                return "no such command: " + words[0];
        }
    }

    /**
     * Reads one whole frame: its header, then as many bytes as the header announces.
     */
    public Frame readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[5];
        // readFully blocks until every byte arrives and throws EOFException if the stream ends
        // first.
        data.readFully(header);
        // Byte 0 stays with the frame, and bytes 1 to 4 are a big-endian length. For example, a
        // length of 3 makes an 8-byte array: the 5 header bytes plus 3 payload bytes, which decode
        // receives whole.
        byte[] bytes = new byte[5 + ByteBuffer.wrap(header, 1, 4).getInt()];
        System.arraycopy(header, 0, bytes, 0, 5);
        data.readFully(bytes, 5, bytes.length - 5);
        return protocol.decode(bytes);
    }
}
