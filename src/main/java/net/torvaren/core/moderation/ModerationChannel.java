/*
 * Carries moderation and social traffic between this server and the proxy as UTF-8 JSON over one
 * plugin-message channel. Incoming messages are parsed and dispatched on their type. Each one
 * updates the in-memory mute cache, opens a menu, or is passed to a handler that other components
 * register at runtime. The send methods build the same shape and ship it through the given
 * player's connection. Player-addressed types act only when the carrier's UUID equals the
 * message's uuid. The mute cache is read by chat handling and cleared on quit.
 */
package net.torvaren.core.moderation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.network.ArrivalTracker;
import net.torvaren.core.social.SocialClient;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The bidirectional moderation plugin-message channel. All payloads are JSON objects of the shape
 * {@code {type, uuid, ...}}, discriminated by {@code type}.
 */
@Singleton
public final class ModerationChannel implements PluginMessageListener {
    /**
     * Incoming messages on any other channel name are ignored by onPluginMessageReceived, and
     * every outgoing message uses this name.
     */
    public static final String ID = "torvaren:moderation";

    private final TorvarenCorePlugin plugin;
    /**
     * The menus and the social client are fetched with get() only when a message needs them, not
     * at construction.
     */
    private final Provider<ReportMenu> reportMenu;
    private final ArrivalTracker arrivals;
    private final Provider<PunishMenu> punishMenu;
    private final Provider<SocialClient> social;
    private final Provider<ReportsMenu> reportsMenu;

    /** A cached mute: {@code until} is epoch ms, {@code 0} or less permanent. */
    public record Mute(long until, String reason, String id, String appeal) {
        /**
         * Example: until 0 is always active; until 1000 is active at now 999 and inactive from now
         * 1000 onward.
         */
        public boolean active(long now) {
            return until <= 0 || until > now;
        }
    }

    /**
     * Keyed by player UUID. Incoming messages write to it and the asynchronous chat handler reads
     * it, so it must tolerate concurrent access.
     */
    private final Map<UUID, Mute> mutes = new ConcurrentHashMap<>();

    /**
     * Each slot holds at most one callback, and registering again replaces the previous one.
     * Volatile makes a registration visible to the thread that handles messages. While a slot is
     * null, its message type is ignored.
     */
    private volatile BiConsumer<Player, JsonObject> playerAnswers;
    private volatile BiConsumer<Player, Locale> localeReports;
    private volatile BiConsumer<Player, JsonObject> remoteAnswers;
    private volatile Consumer<JsonObject> remoteEvents;
    private volatile BiConsumer<Player, JsonObject> joinMeArrivals;

    @Inject
    public ModerationChannel(
            TorvarenCorePlugin plugin,
            Provider<ReportMenu> reportMenu,
            ArrivalTracker arrivals,
            Provider<PunishMenu> punishMenu,
            Provider<SocialClient> social,
            Provider<ReportsMenu> reportsMenu) {
        this.plugin = plugin;
        this.reportMenu = reportMenu;
        this.arrivals = arrivals;
        this.punishMenu = punishMenu;
        this.social = social;
        this.reportsMenu = reportsMenu;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player carrier, byte[] data) {
        if (!ID.equals(channel)) return;
        try {
            // A parse error, a non-object payload, a missing uuid or type, or a malformed UUID
            // throws a RuntimeException that is caught below, dropping the whole message.
            JsonObject m = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            UUID uuid = UUID.fromString(m.get("uuid").getAsString());
            switch (m.get("type").getAsString()) {
                // A new mute replaces any cached one for the player. Reason, id and appeal default
                // to empty strings when absent, but until is required.
                case "mute" ->
                        mutes.put(
                                uuid,
                                new Mute(
                                        m.get("until").getAsLong(),
                                        text(m, "reason"),
                                        text(m, "id"),
                                        text(m, "appeal")));
                // Removing a player with no cached mute does nothing.
                case "unmute" -> mutes.remove(uuid);
                case "arrival" -> {
                    // Arrival and menu types act only on the player who carried the message, so
                    // one addressed to someone else is ignored without a log entry.
                    if (carrier.getUniqueId().equals(uuid)) {
                        // A missing "from" is passed on as an empty string.
                        arrivals.arrived(uuid, m.has("from") ? m.get("from").getAsString() : "");
                    }
                }
                case "report-menu" -> {
                    if (carrier.getUniqueId().equals(uuid)) {
                        List<ReportMenu.Reason> reasons = new ArrayList<>();
                        // Reasons keep the array's order. Each needs id, name and icon, otherwise
                        // the exception drops the whole menu.
                        for (JsonElement e : m.getAsJsonArray("reasons")) {
                            JsonObject r = e.getAsJsonObject();
                            reasons.add(new ReportMenu.Reason(r.get("id").getAsString(), r.get("name").getAsString(),
                                    r.get("icon").getAsString()));
                        }
                        reportMenu
                                .get()
                                .open(
                                        carrier,
                                        UUID.fromString(m.get("target").getAsString()),
                                        m.get("target-name").getAsString(),
                                        reasons);
                    }
                }
                case "punish-menu" -> {
                    if (carrier.getUniqueId().equals(uuid)) {
                        openPunishMenu(carrier, m);
                    }
                }
                case "reports-menu" -> {
                    if (carrier.getUniqueId().equals(uuid)) {
                        reportsMenu.get().open(carrier, ReportsView.parse(m));
                    }
                }
                case "social-view" -> {
                    if (carrier.getUniqueId().equals(uuid)) {
                        social.get().receive(carrier, m);
                    }
                }
                case "social-answer" -> {
                    if (carrier.getUniqueId().equals(uuid)) {
                        social.get().answer(carrier, m);
                    }
                }
                // Party and clan sync are applied whichever player carried them, with no uuid
                // check.
                case "party-sync" -> social.get().party(m);
                case "clan-sync" -> social.get().clan(m);
                case "network-answer" -> {
                    // The handler is read into a local once, so a concurrent re-registration
                    // cannot swap it between the null check and the call.
                    BiConsumer<Player, JsonObject> answer = remoteAnswers;
                    if (answer != null && carrier.getUniqueId().equals(uuid)) {
                        answer.accept(carrier, m);
                    }
                }
                case "network-event" -> {
                    Consumer<JsonObject> event = remoteEvents;
                    if (event != null) {
                        event.accept(m);
                    }
                }
                case "joinme-arrival" -> {
                    BiConsumer<Player, JsonObject> arrival = joinMeArrivals;
                    if (arrival != null && carrier.getUniqueId().equals(uuid)) {
                        arrival.accept(carrier, m);
                    }
                }
                case "player-answer" -> {
                    BiConsumer<Player, JsonObject> answer = playerAnswers;
                    if (answer != null && carrier.getUniqueId().equals(uuid)) {
                        answer.accept(carrier, m);
                    }
                }
                // Unknown types are dropped silently, unlike malformed ones, which are logged.
                default -> {}
            }
        } catch (RuntimeException ex) {
            // A malformed message is logged and dropped.
            plugin.getLogger().warning("Ignoring malformed moderation message: " + ex.getMessage());
        }
    }

    private void openPunishMenu(Player staff, JsonObject m) {
        List<PunishMenu.Entry> entries = new ArrayList<>();
        // The templates array is required. Each entry needs id, icon and name, while a missing
        // lore becomes an empty list.
        for (JsonElement e : m.getAsJsonArray("templates")) {
            JsonObject t = e.getAsJsonObject();
            entries.add(new PunishMenu.Entry(
                    t.get("id").getAsString(),
                    t.get("icon").getAsString(),
                    t.get("name").getAsString(),
                    strings(t, "lore")));
        }
        // Title and head fall back to empty text, and head lore to an empty list, when absent;
        // target is required.
        punishMenu.get()
                .open(
                        staff,
                        UUID.fromString(m.get("target").getAsString()),
                        text(m, "title"),
                        text(m, "head"),
                        strings(m, "head-lore"),
                        entries);
    }

    private static String text(JsonObject m, String key) {
        JsonElement value = m.get(key);
        // A missing key and an explicit JSON null both give the empty string, while an object or
        // array value makes getAsString throw.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static List<String> strings(JsonObject m, String key) {
        List<String> values = new ArrayList<>();
        // Returns a new empty list when the key is missing or not an array. Elements are not
        // checked, so a non-string element throws.
        if (m.has(key) && m.get(key).isJsonArray()) {
            m.getAsJsonArray(key).forEach(v -> values.add(v.getAsString()));
        }
        return values;
    }

    /** The active cached mute, or {@code null} — lazily evicting an expired one. */
    public Mute mute(UUID player) {
        // Expiry is checked on read rather than by a timer, so an expired entry stays in the map
        // until the player is next looked up or forgotten.
        Mute mute = mutes.get(player);
        if (mute != null && !mute.active(System.currentTimeMillis())) {
            mutes.remove(player, mute);
            return null;
        }
        return mute;
    }

    public void forget(UUID player) {
        // Drops the cached mute whether or not it is still active.
        mutes.remove(player);
    }

    /** Reports whether the player is a Bukkit operator. */
    public void sendOperator(Player player) {
        // Example: an operator yields the type "operator", the player's uuid and "op": true.
        JsonObject message = new JsonObject();
        message.addProperty("type", "operator");
        message.addProperty("uuid", player.getUniqueId().toString());
        message.addProperty("op", player.isOp());
        // Sent through the player's own connection, so it needs that player to be online.
        player.sendPluginMessage(plugin, ID, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Registers the one-slot player-answer handler. */
    public void handlePlayerAnswers(BiConsumer<Player, JsonObject> handler) {
        playerAnswers = handler;
    }

    /**
     * Registers the handlers for remote answers addressed to the current carrier and for network
     * events.
     */
    public void handleRemote(
            BiConsumer<Player, JsonObject> answers, Consumer<JsonObject> events) {
        remoteAnswers = answers;
        remoteEvents = events;
    }

    /** Registers the handler for joinme arrivals. */
    public void handleJoinMe(BiConsumer<Player, JsonObject> handler) {
        joinMeArrivals = handler;
    }

    /** Registers one in-process locale listener. */
    public void onLocaleReport(BiConsumer<Player, Locale> reporter) {
        localeReports = reporter;
    }

    /** Notifies the local listener, then sends the player's effective locale to the proxy. */
    public void sendLocale(Player player, Locale locale) {
        // The local listener runs on the caller's thread before the proxy message is built.
        BiConsumer<Player, Locale> local = localeReports;
        if (local != null) local.accept(player, locale);
        JsonObject message = new JsonObject();
        message.addProperty("type", "locale");
        message.addProperty("uuid", player.getUniqueId().toString());
        // Sent as a language tag; for example, Locale.GERMANY becomes "de-DE".
        message.addProperty("locale", locale.toLanguageTag());
        player.sendPluginMessage(plugin, ID, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Submits a player report to the proxy. */
    public void sendReport(Player reporter, UUID target, String reason) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "report");
        message.addProperty("uuid", reporter.getUniqueId().toString());
        message.addProperty("target", target.toString());
        message.addProperty("reason", reason);
        reporter.sendPluginMessage(plugin, ID, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Asks the proxy to apply one punishment template to the target. */
    public void sendPunish(Player staff, UUID target, String template) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "punish");
        message.addProperty("uuid", staff.getUniqueId().toString());
        message.addProperty("target", target.toString());
        message.addProperty("template", template);
        staff.sendPluginMessage(plugin, ID, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends one report-queue action for a session. */
    public void sendReportsClick(Player staff, int session, String action) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "reports-click");
        message.addProperty("uuid", staff.getUniqueId().toString());
        // The session goes out as a JSON number, next to the free-form action string.
        message.addProperty("session", session);
        message.addProperty("action", action);
        staff.sendPluginMessage(plugin, ID, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Forwards one social request to the proxy. */
    public void sendSocial(Player player, JsonObject payload) {
        sendSocial(player, payload, "social");
    }

    public void sendSocial(Player player, JsonObject payload, String type) {
        // Mutates the caller's object: type and uuid are added, overwriting any existing values,
        // so a reused payload keeps them.
        payload.addProperty("type", type);
        payload.addProperty("uuid", player.getUniqueId().toString());
        player.sendPluginMessage(plugin, ID, payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Forwards one already-built chat violation payload unchanged. */
    public void sendChatViolation(Player player, JsonObject message) {
        // The object is serialized as given, with no type or uuid added here.
        player.sendPluginMessage(plugin, ID, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reports one staff vanish state and level to the proxy. */
    public void sendVanish(Player player, boolean vanished, int rank) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "vanish");
        message.addProperty("uuid", player.getUniqueId().toString());
        message.addProperty("vanished", vanished);
        // The rank argument is sent under the key "level".
        message.addProperty("level", rank);
        player.sendPluginMessage(plugin, ID, message.toString().getBytes(StandardCharsets.UTF_8));
    }
}
