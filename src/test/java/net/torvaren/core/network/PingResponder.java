/*
 * Test helper: a small Server List Ping responder on loopback that plays another game server of
 * the network. It answers the status request with the given JSON and echoes the ping packet; while
 * switched off it closes each connection at once, as a server that is down would refuse it.
 */
package net.torvaren.core.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class PingResponder implements AutoCloseable {

    private final ServerSocket socket;
    public volatile boolean up = true;
    public volatile String json;

    public PingResponder(String json) throws IOException {
        this.json = json;
        socket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ping-responder");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                if (!up) continue;
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                in.readFully(new byte[readVarInt(in)]); // handshake
                in.readFully(new byte[readVarInt(in)]); // status request
                byte[] text = json.getBytes(StandardCharsets.UTF_8);
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                body.write(0x00);
                writeVarInt(body, text.length);
                body.write(text);
                writeVarInt(out, body.size());
                body.writeTo(out);
                byte[] ping = new byte[readVarInt(in)]; // ping: id 1 and a long, echoed as the pong
                in.readFully(ping);
                writeVarInt(out, ping.length);
                out.write(ping);
                out.flush();
            } catch (IOException ignored) {
                // the next connection is served
            }
        }
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int next = in.readUnsignedByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
