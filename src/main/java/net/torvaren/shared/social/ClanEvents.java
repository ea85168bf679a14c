/*
 * Converts clan events to JSON envelopes for transport, and back. encode writes an "event" name
 * made of PREFIX plus a type suffix, the fields of that event type, and the clan encoded by
 * ClanCodec without invites. decode reverses this. It checks the prefix, decodes the clan through
 * ClanCodec, then rebuilds the event named by the suffix. Any missing required field makes a
 * helper throw, and the outer catch turns that into an empty result. Events from other sources are
 * ignored in both directions.
 */
package net.torvaren.shared.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;
import net.torvaren.api.social.Clan;
import net.torvaren.api.social.ClanAccess;
import net.torvaren.api.social.ClanAccessChangedEvent;
import net.torvaren.api.social.ClanChatEvent;
import net.torvaren.api.social.ClanColorChangedEvent;
import net.torvaren.api.social.ClanCreatedEvent;
import net.torvaren.api.social.ClanDataChangedEvent;
import net.torvaren.api.social.ClanDisbandedEvent;
import net.torvaren.api.social.ClanInviteEvent;
import net.torvaren.api.social.ClanMemberJoinedEvent;
import net.torvaren.api.social.ClanMemberLeftEvent;
import net.torvaren.api.social.ClanRenamedEvent;
import net.torvaren.api.social.ClanRole;
import net.torvaren.api.social.ClanRoleChangedEvent;

/**
 * Wandelt Clan-Events in ein JSON-Envelope um und zurueck.
 */
public final class ClanEvents {

    /** Praefix aller Clan-Eventnamen; andere Envelopes werden beim Lesen verworfen. */
    public static final String PREFIX = "clan-";

    /**
     * Throws even when reached through reflection, so the class only ever serves its static
     * methods.
     */
    private ClanEvents() {
        throw new AssertionError();
    }

    /**
     * Kodiert ein Clan-Event. Liefert leer, wenn {@code event} kein Clan-Event ist.
     */
    public static Optional<JsonObject> encode(final TorvarenEvent event) {
        final JsonObject message = new JsonObject();
        final Clan clan;
        // Every clan case assigns clan and names the event. The default case returns early, so
        // clan is always set before it is used below.
        switch (event) {
            case ClanCreatedEvent created -> {
                clan = created.clan();
                message.addProperty("event", PREFIX + "created");
            }
            case ClanDisbandedEvent disbanded -> {
                clan = disbanded.clan();
                message.addProperty("event", PREFIX + "disbanded");
            }
            case ClanRenamedEvent renamed -> {
                clan = renamed.clan();
                message.addProperty("event", PREFIX + "renamed");
                // The envelope carries only the previous name and tag; the current ones are inside
                // the encoded clan.
                message.addProperty("previous-name", renamed.previousName());
                message.addProperty("previous-tag", renamed.previousTag());
            }
            case ClanMemberJoinedEvent joined -> {
                clan = joined.clan();
                message.addProperty("event", PREFIX + "joined");
                message.addProperty("player", joined.player().toString());
            }
            case ClanMemberLeftEvent left -> {
                clan = left.clan();
                message.addProperty("event", PREFIX + "left");
                message.addProperty("player", left.player().toString());
                // The reason is sent as its id(); decode maps an unknown id back to LEFT.
                message.addProperty("reason", left.reason().id());
            }
            case ClanRoleChangedEvent role -> {
                clan = role.clan();
                message.addProperty("event", PREFIX + "role");
                message.addProperty("player", role.player().toString());
                message.addProperty("previous", role.previous().id());
                message.addProperty("current", role.current().id());
            }
            case ClanColorChangedEvent color -> {
                clan = color.clan();
                message.addProperty("event", PREFIX + "color");
                message.addProperty("previous", color.previous());
            }
            case ClanAccessChangedEvent access -> {
                clan = access.clan();
                message.addProperty("event", PREFIX + "access");
                message.addProperty("previous", access.previous().id());
            }
            case ClanDataChangedEvent data -> {
                clan = data.clan();
                message.addProperty("event", PREFIX + "data");
                message.addProperty("key", data.key());
                // A null previous or value is left out rather than written as JSON null. For a
                // newly added key, the envelope has "value" but no "previous", and decode's
                // optional() turns that absence back into null.
                if (data.previous() != null) {
                    message.addProperty("previous", data.previous());
                }
                if (data.value() != null) {
                    message.addProperty("value", data.value());
                }
            }
            case ClanInviteEvent invite -> {
                clan = invite.clan();
                message.addProperty("event", PREFIX + "invite");
                message.addProperty("inviter", invite.inviter().toString());
                message.addProperty("target", invite.target().toString());
            }
            case ClanChatEvent chat -> {
                clan = chat.clan();
                message.addProperty("event", PREFIX + "chat");
                message.addProperty("sender", chat.sender().toString());
                message.addProperty("message", chat.message());
            }
            // Events that are not clan events produce no envelope.
            default -> {
                return Optional.empty();
            }
        }
        // Der Clan wird ohne Einladungen uebertragen.
        message.add("clan", ClanCodec.encode(clan, false));
        return Optional.of(message);
    }

    /**
     * Liest ein JSON-Envelope zurueck. {@code Optional.empty} bedeutet: kein Clan-Event,
     * unvollstaendig oder unbekannt.
     */
    public static Optional<TorvarenEvent> decode(final JsonObject message) {
        // The catch also covers a null message and any failed field read or lookup below.
        try {
            // A missing "event" becomes "", which fails the prefix check.
            final String event = text(message.get("event"));
            if (!event.startsWith(PREFIX)) {
                return Optional.empty();
            }
            // An envelope whose clan fails ClanCodec's checks is dropped even when its event type
            // is known.
            final Optional<Clan> decoded = ClanCodec.decode(message.get("clan"));
            if (decoded.isEmpty()) {
                return Optional.empty();
            }
            final Clan clan = decoded.get();
            // An unknown suffix reaches the default case and returns null, which ofNullable turns
            // into empty.
            return Optional.ofNullable(switch (event) {
                case PREFIX + "created" -> new ClanCreatedEvent(clan);
                case PREFIX + "disbanded" -> new ClanDisbandedEvent(clan);
                case PREFIX + "renamed" -> new ClanRenamedEvent(clan,
                        text(message.get("previous-name")), text(message.get("previous-tag")));
                // A missing or malformed player UUID makes uuid() throw, so the envelope yields
                // empty.
                case PREFIX + "joined" -> new ClanMemberJoinedEvent(clan, uuid(message.get("player")));
                case PREFIX + "left" -> new ClanMemberLeftEvent(clan, uuid(message.get("player")),
                        ClanMemberLeftEvent.Reason.byId(text(message.get("reason"))).orElse(ClanMemberLeftEvent.Reason.LEFT));
                case PREFIX + "role" -> new ClanRoleChangedEvent(clan, uuid(message.get("player")),
                        ClanRole.byId(text(message.get("previous"))).orElseThrow(),
                        ClanRole.byId(text(message.get("current"))).orElseThrow());
                // A missing previous color becomes "", the no-color value.
                case PREFIX + "color" -> new ClanColorChangedEvent(clan, text(message.get("previous")));
                // A missing or unknown previous access id falls back to INVITE_ONLY.
                case PREFIX + "access" -> new ClanAccessChangedEvent(clan, ClanAccess.byId(text(message.get("previous"))).orElse(ClanAccess.INVITE_ONLY));
                // A missing key becomes "", while a missing previous or value stays null.
                case PREFIX + "data" -> new ClanDataChangedEvent(clan, text(message.get("key")),
                        optional(message.get("previous")), optional(message.get("value")));
                case PREFIX + "invite" -> new ClanInviteEvent(clan, uuid(message.get("inviter")), uuid(message.get("target")));
                case PREFIX + "chat" -> new ClanChatEvent(clan, uuid(message.get("sender")), text(message.get("message")));
                default -> null;
            });
        } catch (final RuntimeException e) {
            return Optional.empty();
        }
    }

    private static String optional(final JsonElement element) {
        // Unlike text(), absence maps to null here, matching the null previous and value of
        // ClanDataChangedEvent.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static String text(final JsonElement element) {
        // Absence maps to "" so that string fields never become null.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static UUID uuid(final JsonElement element) {
        // Throws IllegalArgumentException for "" or malformed input; decode relies on its catch to
        // turn that into empty.
        return UUID.fromString(text(element));
    }
}
