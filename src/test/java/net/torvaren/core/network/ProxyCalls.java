/*
 * Test helper that plays the proxy-side plugin: finds the network-request frame a player's
 * connection carried for an action and answers it with a network-answer frame.
 */
package net.torvaren.core.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.torvaren.core.TestServer;

public final class ProxyCalls {

    private ProxyCalls() {
    }

    /** Waits up to five seconds for the player's request of this action (id, action, body, uuid). */
    public static JsonObject request(TestServer server, String player, String action) {
        String prefix = "[to proxy via " + player + "] torvaren:moderation ";
        for (int i = 0; i < 100; i++) {
            for (String line : server.output()) {
                if (line.startsWith(prefix) && line.contains("\"type\":\"network-request\"")
                        && line.contains("\"action\":\"" + action + "\"")) {
                    return JsonParser.parseString(line.substring(prefix.length())).getAsJsonObject();
                }
            }
            server.run("wait 0.05");
        }
        throw new AssertionError("no " + action + " request via " + player + " in:\n" + String.join("\n", server.output()));
    }

    /** Answers the player's request of this action: ok with the body, or refused with the error. */
    public static JsonObject answer(TestServer server, String player, String action, boolean ok, String bodyOrError) {
        JsonObject request = request(server, player, action);
        String uuid = request.get("uuid").getAsString();
        String answer = ok
                ? "{\"type\":\"network-answer\",\"uuid\":\"" + uuid + "\",\"id\":" + request.get("id") + ",\"ok\":true,\"body\":" + bodyOrError + "}"
                : "{\"type\":\"network-answer\",\"uuid\":\"" + uuid + "\",\"id\":" + request.get("id") + ",\"ok\":false,\"error\":\"" + bodyOrError + "\"}";
        server.run("message " + player + " torvaren:moderation " + answer);
        return request;
    }
}
