/*
 * Stand-in for the proxy (BungeeCord/Velocity with the proxy-side Torvaren plugin): prints every frame
 * a plugin sends through a player's connection, and obeys BungeeCord Connect by moving the player off
 * this server about a second (20 ticks) later, as a real switch takes a while. It answers nothing by
 * itself: the console's message line (or a test) plays the proxy side.
 */
package net.torvaren.stubs.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.entity.Player;

public final class StandInProxy {
    /** One frame sent to the proxy. */
    public record Frame(String player, String channel, byte[] payload, String text) {}

    private final StandInServer server;
    private final List<Consumer<Frame>> taps = new java.util.concurrent.CopyOnWriteArrayList<>();

    StandInProxy(StandInServer server) { this.server = server; }

    /** Lets a test see every frame (in addition to the printed line). */
    public void tap(Consumer<Frame> listener) { taps.add(listener); }

    void receive(StandInPlayer player, String channel, byte[] payload) {
        List<String> fields = "BungeeCord".equals(channel) || "bungeecord:main".equals(channel) ? utfFields(payload) : null;
        String text = fields != null ? String.join(" ", fields) : readable(payload);
        server.print("[to proxy via " + player.getName() + "] " + channel + " " + text);
        Frame frame = new Frame(player.getName(), channel, payload.clone(), text);
        taps.forEach(tap -> tap.accept(frame));
        if (fields != null && fields.size() >= 2 && fields.getFirst().equals("Connect")) {
            String target = fields.get(1);
            server.getScheduler().runTaskLater(server.hostPlugin(), () -> {
                if (!player.isOnline()) return;
                server.print("[proxy] " + player.getName() + " -> " + target);
                server.disconnect(player, null);
            }, 20);
        }
    }

    /** The writeUTF fields of a BungeeCord frame; trailing bytes that are no UTF field are shown as hex. */
    static List<String> utfFields(byte[] payload) {
        List<String> fields = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            while (in.available() > 0) {
                in.mark(payload.length);
                int length = in.readUnsignedShort();
                if (length > in.available()) {
                    in.reset();
                    byte[] rest = in.readAllBytes();
                    fields.add(HexFormat.of().formatHex(rest));
                    break;
                }
                in.reset();
                fields.add(in.readUTF());
            }
        } catch (IOException e) {
            fields.add("<malformed>");
        }
        return fields;
    }

    /** UTF-8 text when the payload is valid UTF-8, else hex. */
    static String readable(byte[] payload) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payload)).toString();
        } catch (CharacterCodingException e) {
            return HexFormat.of().formatHex(payload);
        }
    }

    /** The proxy delivers a message to this server through the player's connection. */
    public int deliver(Player player, String channel, byte[] payload) {
        return server.messenger().deliver(player, channel, payload);
    }
}
