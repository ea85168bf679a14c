/*
 * Speaks the status part of the Minecraft network protocol over a plain socket. ping connects,
 * sends a handshake with status intent and a status request, and reads the length-prefixed JSON
 * answer. It then times a ping packet round trip. parse turns the JSON into a Result, and plain
 * flattens the MOTD description into text. writePacket frames every packet as a VarInt length
 * followed by the body, and writeVarInt/readVarInt encode the protocol's 7-bit variable-length
 * integers. The steps must run in this order on one connection, because the server answers each
 * request in turn.
 */
package net.torvaren.shared.status;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Minimal Server List Ping client (as used by every Minecraft server-list
 * query).
 *
 * <p>It yields what the network view needs for reachable servers without
 * installing anything in the game servers: live player count, the maximum,
 * round-trip latency and the MOTD description, from which
 * {@link GameStateParser} can derive the game state.
 */
public final class MinecraftPinger {

  private static final int PROTOCOL_ANY = -1;

  /**
   * Upper bound for the status JSON payload. A hostile or broken server can
   * otherwise announce an arbitrarily large length that we would allocate
   * up front.
   */
  private static final int MAX_RESPONSE_BYTES = 1 << 20;

  private MinecraftPinger() {
    throw new AssertionError();
  }

  /**
   * Result of a ping round trip.
   *
   * @param players    players currently online
   * @param maxPlayers slot limit
   * @param version    the server's reported version string
   * @param latencyMillis round-trip time of the ping packet
   * @param description the MOTD flattened to text; empty if the server did
   *                   not send one
   */
  public record Result(
      int players, int maxPlayers, String version, long latencyMillis,
      String description) {

    /** A result without a MOTD description. */
    public Result(int players, int maxPlayers, String version, long latencyMillis) {
      this(players, maxPlayers, version, latencyMillis, "");
    }
  }

  /**
   * Pings a server's status port.
   *
   * @param host    server host
   * @param port    server port
   * @param timeout connect/read timeout
   * @return player counts, version, latency and MOTD description
   * @throws IOException if the server is unreachable or answers malformed
   */
  public static Result ping(String host, int port, Duration timeout) throws IOException {
    try (Socket socket = new Socket()) {
      // The same timeout bounds the connect and, via SO_TIMEOUT, every later blocking read.
      int timeoutMillis = (int) timeout.toMillis();
      socket.connect(new InetSocketAddress(host, port), timeoutMillis);
      socket.setSoTimeout(timeoutMillis);

      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      DataInputStream in = new DataInputStream(socket.getInputStream());

      // handshake: intent = status (1)
      ByteArrayOutputStream handshake = new ByteArrayOutputStream();
      writeVarInt(handshake, 0x00);
      writeVarInt(handshake, PROTOCOL_ANY);
      writeString(handshake, host);
      // The port is written as an unsigned big-endian short, high byte first.
      handshake.write((port >> 8) & 0xFF);
      handshake.write(port & 0xFF);
      writeVarInt(handshake, 1);
      writePacket(out, handshake.toByteArray());

      // status request
      writePacket(out, new byte[] {0x00});

      // status response
      readVarInt(in); // total packet length
      // The status response must carry packet id 0x00; any other id aborts the ping.
      int packetId = readVarInt(in);
      if (packetId != 0x00) {
        throw new IOException("unexpected status packet");
      }
      int jsonLength = readVarInt(in);
      // Negative lengths are rejected here too; a five-byte VarInt with the top bit set can
      // produce one.
      if (jsonLength < 0 || jsonLength > MAX_RESPONSE_BYTES) {
        throw new IOException("invalid status length " + jsonLength);
      }
      byte[] jsonBytes = new byte[jsonLength];
      // readFully blocks until every byte arrives, or throws EOFException (an IOException) if the
      // stream ends early.
      in.readFully(jsonBytes);

      // ping/pong for latency
      long sentNanos = System.nanoTime();
      ByteArrayOutputStream pingBody = new ByteArrayOutputStream();
      writeVarInt(pingBody, 0x01);
      new DataOutputStream(pingBody).writeLong(sentNanos);
      writePacket(out, pingBody.toByteArray());

      readVarInt(in); // total packet length
      readVarInt(in); // packet id
      // The echoed long is only read to consume the pong. Latency comes from the local nanoTime
      // difference, truncated to whole milliseconds.
      in.readLong();
      long latency = Duration.ofNanos(System.nanoTime() - sentNanos).toMillis();

      return parse(new String(jsonBytes, StandardCharsets.UTF_8), latency);
    }
  }

  /** Parses the status response JSON. */
  static Result parse(String json, long latencyMillis) {
    // Missing players or version objects are replaced by empty ones, so each field falls back to 0
    // or an empty string. A non-object root or wrong field types make Gson throw.
    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
    JsonObject players = root.has("players")
        ? root.getAsJsonObject("players") : new JsonObject();
    JsonObject version = root.has("version")
        ? root.getAsJsonObject("version") : new JsonObject();
    return new Result(
        players.has("online") ? players.get("online").getAsInt() : 0,
        players.has("max") ? players.get("max").getAsInt() : 0,
        version.has("name") ? version.get("name").getAsString() : "",
        latencyMillis,
        root.has("description") ? plain(root.get("description")) : "");
  }

  /**
   * Flattens an MOTD description (plain string, array or JSON text component
   * with {@code text}/{@code extra}) into text.
   */
  static String plain(JsonElement description) {
    if (description == null || description.isJsonNull()) {
      return "";
    }
    if (description.isJsonPrimitive()) {
      // A primitive, such as a bare string, is returned in its string form.
      return description.getAsString();
    }
    if (description.isJsonArray()) {
      StringBuilder text = new StringBuilder();
      // Array parts are flattened recursively and concatenated without separators.
      description.getAsJsonArray().forEach(part -> text.append(plain(part)));
      return text.toString();
    }
    JsonObject object = description.getAsJsonObject();
    StringBuilder text = new StringBuilder(
        object.has("text") ? plain(object.get("text")) : "");
    if (object.has("extra")) {
      text.append(plain(object.get("extra")));
    }
    return text.toString();
  }

  private static void writePacket(OutputStream out, byte[] body) throws IOException {
    // The capacity leaves room for up to five VarInt length bytes in front of the body.
    ByteArrayOutputStream packet = new ByteArrayOutputStream(body.length + 5);
    writeVarInt(packet, body.length);
    packet.write(body);
    out.write(packet.toByteArray());
    out.flush();
  }

  static void writeVarInt(OutputStream out, int value) throws IOException {
    int v = value;
    // Writes seven bits per byte, lowest bits first, with the high bit marking continuation; the
    // unsigned shift makes negative values end after five bytes. Example: 300 is written as 0xAC
    // 0x02.
    while ((v & ~0x7F) != 0) {
      out.write((v & 0x7F) | 0x80);
      v >>>= 7;
    }
    out.write(v);
  }

  static int readVarInt(InputStream in) throws IOException {
    int value = 0;
    // At most five bytes (shifts 0 to 28) are accepted; a fifth byte that still has its
    // continuation bit set ends in the "varint too long" error.
    for (int position = 0; position < 35; position += 7) {
      int next = in.read();
      if (next < 0) {
        throw new IOException("connection closed");
      }
      value |= (next & 0x7F) << position;
      if ((next & 0x80) == 0) {
        return value;
      }
    }
    throw new IOException("varint too long");
  }

  private static void writeString(OutputStream out, String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    writeVarInt(out, bytes.length);
    out.write(bytes);
  }
}
