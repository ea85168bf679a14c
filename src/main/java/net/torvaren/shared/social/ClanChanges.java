/*
 * Derives the list of events that describe how one clan state became another. The before and after
 * states are each flattened into a map from member UUID to role. Those maps are compared in a
 * fixed order: creation first, then dissolution, which ends the diff early. After that come joins
 * and role changes, departures, new invites, color, access, name or tag, and finally each changed
 * data key. The returned list keeps exactly that order.
 */
package net.torvaren.shared.social;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;
import net.torvaren.api.social.Clan;
import net.torvaren.api.social.ClanAccessChangedEvent;
import net.torvaren.api.social.ClanColorChangedEvent;
import net.torvaren.api.social.ClanCreatedEvent;
import net.torvaren.api.social.ClanDataChangedEvent;
import net.torvaren.api.social.ClanDisbandedEvent;
import net.torvaren.api.social.ClanInviteEvent;
import net.torvaren.api.social.ClanMember;
import net.torvaren.api.social.ClanMemberJoinedEvent;
import net.torvaren.api.social.ClanMemberLeftEvent;
import net.torvaren.api.social.ClanRenamedEvent;
import net.torvaren.api.social.ClanRole;
import net.torvaren.api.social.ClanRoleChangedEvent;

/**
 * Leitet aus zwei Clan-Staenden (vorher/nachher) die Veraenderungs-Events ab.
 */
public final class ClanChanges {

    /**
     * Throws even when reached through reflection, so the class only ever serves its static
     * method.
     */
    private ClanChanges() {
        throw new AssertionError();
    }

    /**
     * Ermittelt alle Events fuer den Uebergang vorher &rarr; nachher. {@code before} oder
     * {@code after} duerfen {@code null} sein, {@code dissolved} liefert das Aufloesungs-Event,
     * und {@code reason} steuert die Events fuer verschwundene Mitglieder; {@code actor} ist der
     * Spieler, der eine Einladung ausgesprochen hat (sonst fungiert der Anfuehrer als Initiator).
     */
    public static List<TorvarenEvent> diff(final Clan before, final Clan after,
                                            final boolean dissolved, final ClanMemberLeftEvent.Reason reason,
                                            final UUID actor) {
        final List<TorvarenEvent> events = new ArrayList<>();
        // Every event carries this clan. It is the after state when present, otherwise the before
        // state, so a removal still refers to the last known clan.
        final Clan current = after != null ? after : before;
        if (current == null) {
            return events;
        }

        // A missing before state means the clan is new. For example, diff(null, clan, false, null,
        // null) yields ClanCreatedEvent followed by one ClanInviteEvent per UUID already in
        // clan.invited(), and no join events.
        if (before == null) {
            events.add(new ClanCreatedEvent(current));
        }

        // Dissolution ends the diff at once: member, invite and field differences are not
        // reported.
        if (dissolved) {
            events.add(new ClanDisbandedEvent(current));
            return events;
        }

        // LinkedHashMap keeps member order, so join and role events follow after.members() and
        // left events follow before.members(). A null clan gives an empty map.
        final Map<UUID, ClanRole> previous = roles(before);
        final Map<UUID, ClanRole> next = roles(after);

        // Hinzugekommene Mitglieder und Rollenwechsel (eine Neugruendung erzeugt keine Join-Events).
        for (final Map.Entry<UUID, ClanRole> entry : next.entrySet()) {
            final ClanRole old = previous.get(entry.getKey());
            if (old == null) {
                if (before != null) {
                    events.add(new ClanMemberJoinedEvent(current, entry.getKey()));
                }
            } else if (old != entry.getValue()) {
                events.add(new ClanRoleChangedEvent(current, entry.getKey(), old, entry.getValue()));
            }
        }

        // Without an after state only the events gathered so far are returned, because departures,
        // invites and field changes all need an after state to compare against.
        if (after == null) {
            return events;
        }

        // Verschwundene Mitglieder.
        for (final UUID player : previous.keySet()) {
            if (!next.containsKey(player)) {
                // A null reason falls back to LEFT.
                events.add(new ClanMemberLeftEvent(current, player,
                        reason == null ? ClanMemberLeftEvent.Reason.LEFT : reason));
            }
        }

        // Neu erteilte Einladungen (nur beim ersten Erscheinen).
        for (final UUID invited : after.invited()) {
            // Only UUIDs missing from the previous invite set count, so saving the same clan again
            // repeats no invite. A withdrawn invite produces no event.
            if (before == null || !before.invited().contains(invited)) {
                // Without an actor, the current leader is reported as the inviter.
                events.add(new ClanInviteEvent(current, actor == null ? current.leader() : actor, invited));
            }
        }

        if (before != null && !before.color().equals(after.color())) {
            // Color, access and rename events carry only the previous values; the new ones are
            // read from the attached clan.
            events.add(new ClanColorChangedEvent(current, before.color()));
        }
        if (before != null && before.access() != after.access()) {
            events.add(new ClanAccessChangedEvent(current, before.access()));
        }
        // A change to the name, the tag or both yields a single ClanRenamedEvent holding both old
        // values.
        if (before != null && (!before.name().equals(after.name()) || !before.tag().equals(after.tag()))) {
            events.add(new ClanRenamedEvent(current, before.name(), before.tag()));
        }

        if (before != null) {
            // Keys from both states are merged, with before's keys first. For example, before
            // {a=1,b=2} and after {b=3,c=4} yield a 1→null, b 2→3 and c null→4. A null on either
            // side marks a key that was added or removed.
            final Set<String> keys = new LinkedHashSet<>(before.data().keySet());
            keys.addAll(after.data().keySet());
            for (final String key : keys) {
                final String old = before.data().get(key);
                final String value = after.data().get(key);
                if (!Objects.equals(old, value)) {
                    events.add(new ClanDataChangedEvent(current, key, old, value));
                }
            }
        }

        return events;
    }

    /**
     * A UUID that appears twice in members keeps the role of its later entry.
     */
    private static Map<UUID, ClanRole> roles(final Clan clan) {
        final Map<UUID, ClanRole> roles = new LinkedHashMap<>();
        if (clan != null) {
            for (final ClanMember member : clan.members()) {
                roles.put(member.uuid(), member.role());
            }
        }
        return roles;
    }
}
