/*
 * Serializes clans, rights matrices and tag display settings to Gson JSON, and reads them back.
 * Encoding writes every field directly. Decoding is lenient and rebuilds the values through small
 * helpers (text, uuid, number, flag) that turn missing or malformed JSON into empty results or
 * defaults. A clan is rejected as a whole when its id, leader, name or tag is unusable, or when
 * the leader is not among the members. Anything else that is malformed is dropped or replaced.
 * Exceptions are caught, so callers only ever see an Optional.
 */
package net.torvaren.shared.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.torvaren.api.social.Clan;
import net.torvaren.api.social.ClanAccess;
import net.torvaren.api.social.ClanAction;
import net.torvaren.api.social.ClanData;
import net.torvaren.api.social.ClanMember;
import net.torvaren.api.social.ClanRights;
import net.torvaren.api.social.ClanRole;

/**
 * Wandelt einen {@link Clan} in JSON um und zurueck.
 */
public final class ClanCodec {

    /**
     * Encode writes these normalized copies of name and tag next to the raw values; decode ignores
     * them and reads name and tag directly.
     */
    public static final String NAME_KEY = "name-key";
    public static final String TAG_KEY = "tag-key";

    private ClanCodec() {
        throw new AssertionError();
    }

    /**
     * Kodiert den Clan samt Einladungen (siehe {@link #encode(Clan, boolean)}).
     */
    public static JsonObject encode(final Clan clan) {
        // The full form, with invites. ClanEvents uses the two-argument form to leave them out.
        return encode(clan, true);
    }

    /**
     * Kodiert einen Clan, optional ohne Einladungen.
     */
    public static JsonObject encode(final Clan clan, final boolean invites) {
        final JsonObject object = new JsonObject();
        // UUIDs are written as strings, access and roles as their id(), and created and joined as
        // plain numbers.
        object.addProperty("id", clan.id().toString());
        object.addProperty("name", clan.name());
        object.addProperty("tag", clan.tag());
        object.addProperty(NAME_KEY, key(clan.name()));
        object.addProperty(TAG_KEY, key(clan.tag()));
        object.addProperty("color", clan.color());
        object.addProperty("access", clan.access().id());
        object.addProperty("leader", clan.leader().toString());
        object.addProperty("created", clan.created());

        final JsonArray members = new JsonArray();
        for (final ClanMember member : clan.members()) {
            final JsonObject item = new JsonObject();
            item.addProperty("uuid", member.uuid().toString());
            item.addProperty("name", member.name());
            item.addProperty("role", member.role().id());
            item.addProperty("joined", member.joined());
            members.add(item);
        }
        object.add("members", members);

        final JsonObject data = new JsonObject();
        // Data entries become string properties of a nested object, in the clan's iteration order.
        clan.data().forEach(data::addProperty);
        object.add("data", data);

        // When invites is false the "invited" property is left out entirely, and decoding such
        // JSON yields an empty invite set.
        if (invites) {
            final JsonArray invited = new JsonArray();
            clan.invited().forEach(uuid -> invited.add(uuid.toString()));
            object.add("invited", invited);
        }
        return object;
    }

    /** Liest einen Clan tolerant; ungueltige Daten ergeben nichts. */
    public static Optional<Clan> decode(final JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return Optional.empty();
        }
        // Any RuntimeException thrown while reading JSON or building the members or the clan
        // becomes an empty result.
        try {
            final JsonObject object = element.getAsJsonObject();
            final Optional<UUID> id = uuid(object.get("id"));
            final Optional<UUID> leader = uuid(object.get("leader"));
            // A blank name or tag, such as "  ", counts as missing.
            final Optional<String> name = text(object.get("name")).filter(value -> !value.isBlank());
            final Optional<String> tag = text(object.get("tag")).filter(value -> !value.isBlank());
            if (id.isEmpty() || leader.isEmpty() || name.isEmpty() || tag.isEmpty()) {
                return Optional.empty();
            }

            final List<ClanMember> members = new ArrayList<>();
            boolean leaderFound = false;
            final JsonElement rawMembers = object.get("members");
            if (rawMembers != null && rawMembers.isJsonArray()) {
                for (final JsonElement entry : rawMembers.getAsJsonArray()) {
                    if (!entry.isJsonObject()) {
                        continue;
                    }
                    final JsonObject item = entry.getAsJsonObject();
                    final Optional<UUID> uuid = uuid(item.get("uuid"));
                    // Entries that are not objects, have no valid UUID or repeat an earlier UUID
                    // are skipped, so the first entry for a UUID wins. The duplicate check scans
                    // the members accepted so far.
                    if (uuid.isEmpty() || members.stream().anyMatch(member -> member.uuid().equals(uuid.get()))) {
                        continue;
                    }
                    final boolean isLeader = uuid.get().equals(leader.get());
                    // The leader UUID always gets LEADER, whatever its stored role. No other
                    // member can be LEADER: a stored "leader" role, an unknown role or a missing
                    // role becomes MEMBER.
                    final ClanRole role = isLeader ? ClanRole.LEADER
                            : text(item.get("role")).flatMap(ClanRole::byId).filter(found -> found != ClanRole.LEADER).orElse(ClanRole.MEMBER);
                    leaderFound |= isLeader;
                    // A missing name becomes "", and a missing or non-numeric joined value becomes
                    // 0.
                    members.add(new ClanMember(uuid.get(), text(item.get("name")).orElse(""), role, number(item.get("joined"))));
                }
            }
            // A clan whose leader is not among the valid members is rejected as a whole.
            if (!leaderFound) {
                return Optional.empty();
            }

            final Set<UUID> invited = new LinkedHashSet<>();
            final JsonElement rawInvited = object.get("invited");
            if (rawInvited != null && rawInvited.isJsonArray()) {
                for (final JsonElement entry : rawInvited.getAsJsonArray()) {
                    // Invalid invite entries are dropped, and the LinkedHashSet merges duplicates
                    // while keeping the first order.
                    uuid(entry).ifPresent(invited::add);
                }
            }

            // An unknown or missing access id falls back to INVITE_ONLY.
            final ClanAccess access = text(object.get("access")).flatMap(ClanAccess::byId).orElse(ClanAccess.INVITE_ONLY);
            // The color passes through ClanColors.normalize, so "Gold" is stored as "gold". An
            // unrecognized value becomes "", meaning no color.
            final String color = text(object.get("color")).flatMap(ClanColors::normalize).orElse("");
            return Optional.of(new Clan(id.get(), name.get(), tag.get(), color, access, leader.get(), members,
                    invited, data(object.get("data")), number(object.get("created"))));
        } catch (final RuntimeException e) {
            return Optional.empty();
        }
    }

    private static Map<String, String> data(final JsonElement element) {
        final Map<String, String> data = new LinkedHashMap<>();
        if (element == null || !element.isJsonObject()) {
            return data;
        }
        // Hoechstens 32 gueltige Eintraege werden uebernommen.
        for (final Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            final Optional<String> value = text(entry.getValue());
            // The limit counts accepted entries only, so invalid entries use no slot. Valid
            // entries after the 32nd are dropped in JSON order.
            if (data.size() < 32 && ClanData.validKey(entry.getKey())
                    && value.isPresent() && ClanData.validValue(value.get())) {
                data.put(entry.getKey(), value.get());
            }
        }
        return data;
    }

    /** Kodiert die Rechte-Matrix als Aktion &rarr; minimale Rolle. */
    public static JsonObject encodeRights(final ClanRights rights) {
        final JsonObject object = new JsonObject();
        // Writes one property per action: the action id maps to the id of the lowest role allowed.
        rights.minimum().forEach((action, role) -> object.addProperty(action.id(), role.id()));
        return object;
    }

    /**
     * Liest die Rechte-Matrix tolerant: unbekannte Schluessel und Rollen werden verworfen; ohne
     * JSON-Objekt gilt {@link ClanRights#DEFAULT}.
     */
    public static ClanRights decodeRights(final JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return ClanRights.DEFAULT;
        }
        final Map<ClanAction, ClanRole> roles = new EnumMap<>(ClanAction.class);
        // Entries with an unknown action id or an unknown role id are skipped; the remaining pairs
        // go into an EnumMap handed to the ClanRights constructor.
        element.getAsJsonObject().entrySet().forEach(entry -> ClanAction.byId(entry.getKey()).ifPresent(action ->
                text(entry.getValue()).flatMap(ClanRole::byId).ifPresent(role -> roles.put(action, role))));
        return new ClanRights(roles);
    }

    /** Kodiert die Anzeigeeinstellungen. */
    public static JsonObject encodeDisplay(final ClanTagFormat display) {
        final JsonObject object = new JsonObject();
        object.addProperty("format", display.format());
        object.addProperty("position", display.position().id());
        object.addProperty("chat", display.chat());
        object.addProperty("tablist", display.tablist());
        return object;
    }

    /** Liest die Anzeigeeinstellungen tolerant; fehlt alles, gilt der Standard. */
    public static ClanTagFormat decodeDisplay(final JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return ClanTagFormat.DEFAULT;
        }
        final JsonObject object = element.getAsJsonObject();
        // Each field falls back on its own: the literal format, DEFAULT's position, and true for
        // chat and tablist.
        return new ClanTagFormat(
                text(object.get("format")).orElse("&7[&f%name%&7]"),
                text(object.get("position")).flatMap(ClanTagFormat.Position::byId).orElse(ClanTagFormat.DEFAULT.position()),
                flag(object.get("chat"), true),
                flag(object.get("tablist"), true));
    }

    /** Normalisierter Suchschluessel (getrimmt, klein geschrieben). */
    public static String key(final String value) {
        // Locale.ROOT keeps case folding independent of the system locale. For example, " Red
        // Dragons " becomes "red dragons".
        return value.strip().toLowerCase(Locale.ROOT);
    }

    private static boolean flag(final JsonElement element, final boolean fallback) {
        // Only a real JSON boolean is read; a string "true" or a number gives the fallback.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                ? element.getAsBoolean() : fallback;
    }

    private static long number(final JsonElement element) {
        try {
            // Gson parses string primitives and truncates decimals, so "42" gives 42 and 1.9 gives
            // 1. Non-numeric text and booleans throw NumberFormatException and give 0.
            return element != null && element.isJsonPrimitive() ? element.getAsLong() : 0L;
        } catch (final NumberFormatException e) {
            return 0L;
        }
    }

    private static Optional<String> text(final JsonElement element) {
        // Numbers and booleans come back as their string form. JSON null and arrays or objects
        // give empty.
        return element != null && element.isJsonPrimitive() ? Optional.of(element.getAsString()) : Optional.empty();
    }

    private static Optional<UUID> uuid(final JsonElement element) {
        try {
            // A malformed UUID string throws IllegalArgumentException inside map and is turned
            // into empty.
            return text(element).map(UUID::fromString);
        } catch (final IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
