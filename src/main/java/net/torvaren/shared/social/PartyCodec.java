/*
 * Converts parties and their settings to and from JSON. Encoding writes uuids and enum ids as
 * strings. Decoding is lenient: it needs a valid id and leader, skips malformed member and invite
 * entries, and turns any RuntimeException into empty. decodeSettings merges field by field with a
 * fallback, so a partial settings object keeps the fallback's values for what it lacks. The text
 * and uuid helpers return empty for a wrong type instead of throwing.
 */
package net.torvaren.shared.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.torvaren.api.social.Party;
import net.torvaren.api.social.PartyAccess;
import net.torvaren.api.social.PartyMember;
import net.torvaren.api.social.PartyRole;
import net.torvaren.api.social.PartySettings;

/**
 * The JSON codec for parties and their settings.
 */
public final class PartyCodec {

    private PartyCodec() {
        throw new AssertionError();
    }

    public static JsonObject encode(final Party party) {
        final JsonObject json = new JsonObject();
        // Uuids are written in the standard string form, which uuid() reads back through
        // UUID.fromString.
        json.addProperty("id", party.id().toString());
        json.addProperty("leader", party.leader().toString());
        final JsonArray members = new JsonArray();
        for (final PartyMember member : party.members()) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("uuid", member.uuid().toString());
            entry.addProperty("name", member.name());
            // Roles are stored by id() and read back through PartyRole::byId.
            entry.addProperty("role", member.role().id());
            members.add(entry);
        }
        json.add("members", members);
        final JsonArray invited = new JsonArray();
        // The invited array follows the iteration order of party.invited().
        party.invited().forEach(uuid -> invited.add(uuid.toString()));
        json.add("invited", invited);
        json.add("settings", encodeSettings(party.settings()));
        return json;
    }

    public static JsonObject encodeSettings(final PartySettings settings) {
        final JsonObject json = new JsonObject();
        // Invite and chat are both PartyRole ids; decodeSettings reads them back with
        // PartyRole::byId.
        json.addProperty("invite", settings.invite().id());
        json.addProperty("access", settings.access().id());
        json.addProperty("follow", settings.follow());
        json.addProperty("chat", settings.chat().id());
        return json;
    }

    /** A party document; absent or malformed collapses to empty. */
    public static Optional<Party> decode(final JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return Optional.empty();
        }
        try {
            final JsonObject json = element.getAsJsonObject();
            // Both id and leader are required; if either is missing or not a valid uuid the whole
            // document decodes to empty.
            final Optional<UUID> id = uuid(json.get("id"));
            final Optional<UUID> leader = uuid(json.get("leader"));
            if (id.isEmpty() || leader.isEmpty()) {
                return Optional.empty();
            }
            final List<PartyMember> members = new ArrayList<>();
            final JsonElement rawMembers = json.get("members");
            // A missing or non-array members field gives an empty member list, not a failure;
            // entries that are not objects or lack a valid uuid are skipped one by one.
            if (rawMembers != null && rawMembers.isJsonArray()) {
                for (final JsonElement entry : rawMembers.getAsJsonArray()) {
                    if (!entry.isJsonObject()) {
                        continue;
                    }
                    final JsonObject object = entry.getAsJsonObject();
                    final Optional<UUID> uuid = uuid(object.get("uuid"));
                    if (uuid.isEmpty()) {
                        continue;
                    }
                    // A missing or unknown role is inferred: the leader's uuid gets LEADER and
                    // anyone else MEMBER, so a leader entry without a role still decodes as
                    // LEADER.
                    final PartyRole role = text(object.get("role")).flatMap(PartyRole::byId)
                            .orElse(uuid.get().equals(leader.get()) ? PartyRole.LEADER : PartyRole.MEMBER);
                    // A missing name becomes an empty string.
                    members.add(new PartyMember(uuid.get(),
                            text(object.get("name")).orElse(""), role));
                }
            }
            // A LinkedHashSet drops duplicate invites while keeping the first-seen order; invalid
            // uuids are skipped.
            final Set<UUID> invited = new LinkedHashSet<>();
            final JsonElement rawInvited = json.get("invited");
            if (rawInvited != null && rawInvited.isJsonArray()) {
                for (final JsonElement entry : rawInvited.getAsJsonArray()) {
                    uuid(entry).ifPresent(invited::add);
                }
            }
            // Missing settings fall back to PartySettings.DEFAULT; any RuntimeException thrown
            // while building, including from the constructors, is caught below and gives empty.
            return Optional.of(new Party(id.get(), leader.get(), members, invited,
                    decodeSettings(json.get("settings"), PartySettings.DEFAULT)));
        } catch (final RuntimeException exception) {
            return Optional.empty();
        }
    }

    public static PartySettings decodeSettings(final JsonElement element, final PartySettings fallback) {
        if (element == null || !element.isJsonObject()) {
            // A missing or non-object settings value returns the fallback unchanged.
            return fallback;
        }
        final JsonObject json = element.getAsJsonObject();
        return new PartySettings(
                text(json.get("invite")).flatMap(PartyRole::byId).orElse(fallback.invite()),
                text(json.get("access")).flatMap(PartyAccess::byId).orElse(fallback.access()),
                json.get("follow") != null && json.get("follow").isJsonPrimitive()
                        && json.get("follow").getAsJsonPrimitive().isBoolean()
                        ? json.get("follow").getAsBoolean() : fallback.follow(),
                text(json.get("chat")).flatMap(PartyRole::byId).orElse(fallback.chat()));
    }

    private static Optional<String> text(final JsonElement element) {
        // JSON null is not a primitive, so it gives empty; numbers and booleans give their text
        // form, such as "5" or "true".
        return element == null || !element.isJsonPrimitive()
                ? Optional.empty() : Optional.of(element.getAsString());
    }

    private static Optional<UUID> uuid(final JsonElement element) {
        try {
            // An invalid uuid string makes UUID.fromString throw IllegalArgumentException, which
            // becomes empty so a single bad value is skipped rather than failing the decode.
            return text(element).map(UUID::fromString);
        } catch (final IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
