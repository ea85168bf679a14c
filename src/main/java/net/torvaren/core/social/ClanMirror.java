/*
 * Keeps a server-local copy of clan state that sync messages keep current. receive decodes a sync
 * message, updates the tag format and rights, and passes any clan change to apply. apply rebuilds
 * the index entries for that clan and keeps the clan only while a member is on this server. forget
 * drops a clan when its last local member leaves. The two maps are used only under this object's
 * lock, while the format, rights and listener are volatile fields read without locking; a listener
 * set through onChange runs after each sync and after each format change.
 */
package net.torvaren.core.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.torvaren.api.social.Clan;
import net.torvaren.api.social.ClanRights;
import net.torvaren.shared.social.ClanCodec;
import net.torvaren.shared.social.ClanTagFormat;

/**
 * Server-local copy of the proxy's clan state, kept current by {@link #TYPE} sync messages, so clan
 * reads need no round trip.
 *
 * <p>Only clans with at least one member on this server are kept. A reverse index from member UUID to
 * clan UUID makes {@link #clanOf} a direct lookup.
 */
@Singleton
public final class ClanMirror {

    /** Message type of a clan sync. */
    public static final String TYPE = "clan-sync";

    /**
     * Clans keyed by clan id; this map and byMember are used only inside synchronized methods.
     */
    private final Map<UUID, Clan> clans = new HashMap<>();
    /**
     * Maps a member UUID to their clan id; after apply, each member of a kept clan has an entry
     * here, including members who are on other servers.
     */
    private final Map<UUID, UUID> byMember = new HashMap<>();
    private volatile ClanTagFormat display = ClanTagFormat.DEFAULT;
    private volatile ClanRights rights = ClanRights.DEFAULT;
    /**
     * A no-op by default, so listener.run() never needs a null check.
     */
    private volatile Runnable listener = () -> {};

    public synchronized Optional<Clan> clanOf(UUID playerId) {
        UUID clanId = byMember.get(playerId);
        return clanId == null ? Optional.empty() : Optional.ofNullable(clans.get(clanId));
    }

    public synchronized Optional<Clan> clan(UUID clanId) {
        return Optional.ofNullable(clans.get(clanId));
    }

    public synchronized int size() { return clans.size(); }

    public ClanTagFormat display() { return display; }

    public ClanRights rights() { return rights; }

    /** Sets the tag format; null or an unchanged format fires no listener. */
    public void display(ClanTagFormat format) {
        if (format == null || format.equals(display)) {
            return;
        }
        display = format;
        listener.run();
    }

    /** Registers the listener run after every change; null clears it. */
    public void onChange(Runnable change) { listener = change == null ? () -> {} : change; }

    /**
     * Applies one {@link #TYPE} sync: optional display format and rights, then, if the message carries a
     * clan id, that clan's new state. A missing clan body counts as dissolved. {@code here} tells whether
     * a player is on this server. The listener always runs.
     */
    public void receive(JsonObject message, Predicate<UUID> here) {
        if (message.has("display")) {
            // Format and rights are replaced even when the message carries no clan id.
            display = ClanCodec.decodeDisplay(message.get("display"));
        }
        if (message.has("rights")) {
            rights = ClanCodec.decodeRights(message.get("rights"));
        }
        UUID clanId = uuid(message.get("id"));
        if (clanId != null) {
            Clan clan = ClanCodec.decode(message.get("clan")).orElse(null);
            // A missing or undecodable clan body counts as dissolved, just as an explicit
            // dissolved flag does.
            apply(clanId, clan, removed(message.get("removed")), flag(message.get("dissolved")) || clan == null, here);
        }
        // Runs after every message, even one that changed nothing.
        listener.run();
    }

    /**
     * Replaces one clan's copy. All index entries pointing at the clan are dropped first; the clan is
     * kept only if it still exists and has a member on this server. A member moved here from another
     * clan drops that clan once no indexed member points at it.
     */
    public synchronized void apply(UUID clanId, Clan clan, Set<UUID> removed,
                                   boolean dissolved, Predicate<UUID> here) {
        for (UUID member : removed) {
            // The two-argument remove drops a member only while they still map to this clan, so a
            // member already indexed under another clan keeps that entry.
            byMember.remove(member, clanId);
        }
        // Drops every remaining entry for the clan; the loop below rebuilds them from the clan's
        // current member list.
        byMember.values().removeIf(clanId::equals);
        // For example, a clan whose members A and B are both on other servers is removed, and its
        // index entries are already gone.
        if (dissolved || clan == null || clan.memberIds().stream().noneMatch(here)) {
            clans.remove(clanId);
            return;
        }
        clans.put(clanId, clan);
        for (UUID member : clan.memberIds()) {
            UUID previous = byMember.put(member, clanId);
            // If player P mapped to clan X and now appears in clan Y, put returns X; X is removed
            // once no other entry points to it.
            if (previous != null && !previous.equals(clanId)
                    && byMember.values().stream().noneMatch(previous::equals)) {
                clans.remove(previous);
            }
        }
    }

    /**
     * Drops the player's clan when no other member of it is on this server, as told by {@code here}.
     */
    public synchronized void forget(UUID playerId, Predicate<UUID> here) {
        // A player with no index entry leaves the mirror unchanged.
        UUID clanId = byMember.get(playerId);
        if (clanId == null) {
            return;
        }
        Clan clan = clans.get(clanId);
        if (clan == null || clan.memberIds().stream()
                .noneMatch(member -> !member.equals(playerId) && here.test(member))) {
            clans.remove(clanId);
            byMember.values().removeIf(clanId::equals);
        }
    }

    private static Set<UUID> removed(JsonElement element) {
        // Insertion order is kept and duplicates collapse, and any entry that isn't a readable
        // UUID is skipped.
        Set<UUID> removed = new LinkedHashSet<>();
        if (element == null || !element.isJsonArray()) {
            return removed;
        }
        element.getAsJsonArray().forEach(entry -> {
            UUID uuid = uuid(entry);
            if (uuid != null) {
                removed.add(uuid);
            }
        });
        return removed;
    }

    private static boolean flag(JsonElement element) {
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }

    private static UUID uuid(JsonElement element) {
        try {
            // A null or non-primitive element becomes the empty string, and this method maps it to
            // null.
            String raw = element != null && element.isJsonPrimitive() ? element.getAsString() : "";
            return raw.isEmpty() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
