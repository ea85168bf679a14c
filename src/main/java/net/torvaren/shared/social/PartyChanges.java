/*
 * Compares two snapshots of the same party and turns the difference into API events in a fixed
 * order: created, joins and role changes, leaves, new invites, settings change, then disband. Each
 * snapshot is indexed by member uuid through roles, so membership is compared by uuid only.
 * Leaves, invites and settings are looked at only when an after snapshot exists, so a diff with a
 * null after can report at most a disband.
 */
package net.torvaren.shared.social;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;
import net.torvaren.api.social.Party;
import net.torvaren.api.social.PartyCreatedEvent;
import net.torvaren.api.social.PartyDisbandedEvent;
import net.torvaren.api.social.PartyInviteEvent;
import net.torvaren.api.social.PartyJoinedEvent;
import net.torvaren.api.social.PartyLeftEvent;
import net.torvaren.api.social.PartyMember;
import net.torvaren.api.social.PartyRole;
import net.torvaren.api.social.PartyRoleChangedEvent;
import net.torvaren.api.social.PartySettingsChangedEvent;

/**
 * Diffs a party between two of its projections into API events.
 */
public final class PartyChanges {

    private PartyChanges() {
        throw new AssertionError();
    }

    /**
     * Events describing the change from {@code before} to {@code after}.
     * {@code before} null means the party was founded; the {@code dissolved}
     * flag adds a disband event.
     */
    public static List<TorvarenEvent> diff(final Party before, final Party after, final boolean dissolved,
                                            final PartyLeftEvent.Reason reason, final UUID actor) {
        final List<TorvarenEvent> events = new ArrayList<>();
        // Events refer to the after snapshot when present, else the before one; with both null an
        // empty list is returned.
        final Party current = after != null ? after : before;
        if (current == null) {
            return events;
        }
        if (before == null) {
            events.add(new PartyCreatedEvent(current));
        }

        // roles(null) gives an empty map, so every member of a new party counts as a newcomer and
        // a null after yields no joins.
        final Map<UUID, PartyRole> previous = roles(before);
        final Map<UUID, PartyRole> next = roles(after);
        for (final Map.Entry<UUID, PartyRole> entry : next.entrySet()) {
            final UUID uuid = entry.getKey();
            final PartyRole old = previous.get(uuid);
            if (old == null) {
                // the founder of a new party does not "join" it
                if (before == null && uuid.equals(current.leader())) {
                    continue;
                }
                events.add(new PartyJoinedEvent(current, uuid));
            } else if (old != entry.getValue()) {
                events.add(new PartyRoleChangedEvent(current, uuid, old, entry.getValue()));
            }
        }

        if (after != null) {
            for (final UUID uuid : previous.keySet()) {
                if (!next.containsKey(uuid)) {
                    // A null reason becomes LEFT, and the same reason is applied to every member
                    // who is gone in this diff.
                    events.add(new PartyLeftEvent(current, uuid,
                            reason == null ? PartyLeftEvent.Reason.LEFT : reason));
                }
            }
            for (final UUID invited : after.invited()) {
                // Only invites absent from before are reported, so for a new party every invite is
                // new; the inviter is the actor, or the leader when no actor is given.
                if (before == null || !before.invited().contains(invited)) {
                    events.add(new PartyInviteEvent(current,
                            actor == null ? current.leader() : actor, invited));
                }
            }
            if (before != null && !before.settings().equals(after.settings())) {
                // Relies on PartySettings.equals; the event carries the previous settings.
                events.add(new PartySettingsChangedEvent(current, before.settings()));
            }
        }

        if (dissolved) {
            // Added last, so the disband follows every other event from the same diff.
            events.add(new PartyDisbandedEvent(current));
        }
        return events;
    }

    private static Map<UUID, PartyRole> roles(final Party party) {
        // Insertion order follows the member list, so join events come in that order; a duplicated
        // uuid keeps its last role.
        final Map<UUID, PartyRole> roles = new LinkedHashMap<>();
        if (party != null) {
            for (final PartyMember member : party.members()) {
                roles.put(member.uuid(), member.role());
            }
        }
        return roles;
    }
}
