/*
 * Immutable clan snapshot whose compact constructor normalises its input: ids, name, tag and
 * leader must be present, a missing colour becomes empty, a missing access becomes INVITE_ONLY,
 * and roster, invites and data are copied into unmodifiable collections that keep the given order.
 * Every player lookup goes through member, a linear scan of the roster. can turns actor and target
 * UUIDs into roles and leaves the decision to ClanRules.allowed, so a non-member reaches it as a
 * null role.
 */
package net.torvaren.api.social;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * An immutable snapshot of a clan: its roster, the pending invites and its free-form data.
 *
 * @param color the cosmetic tag colour — may be empty
 * @param data  the clan's free-form key/value data
 */
public record Clan(
        UUID id,
        String name,
        String tag,
        String color,
        ClanAccess access,
        UUID leader,
        List<ClanMember> members,
        Set<UUID> invited,
        Map<String, String> data,
        long created) {

    public Clan {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(tag, "tag");
        Objects.requireNonNull(leader, "leader");
        color = color == null ? "" : color;
        access = access == null ? ClanAccess.INVITE_ONLY : access;
        // Unlike data, members and invited have no null default; List.copyOf throws on a null list
        // or a null member, so pass an empty list instead.
        members = List.copyOf(members);
        // A LinkedHashSet keeps the caller's iteration order while dropping duplicate ids; a null
        // set throws here.
        invited = Collections.unmodifiableSet(new LinkedHashSet<>(invited));
        data = data == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    /** The member row of {@code player}, if it is in this clan. */
    public Optional<ClanMember> member(UUID player) {
        // The first roster row with a matching uuid wins, so a duplicated id only ever reports its
        // first role.
        for (ClanMember member : members) {
            if (member.uuid().equals(player)) {
                return Optional.of(member);
            }
        }
        return Optional.empty();
    }

    /** The clan role of {@code player} — empty when they are not a member. */
    public Optional<ClanRole> role(UUID player) {
        return member(player).map(ClanMember::role);
    }

    public boolean contains(UUID player) {
        return member(player).isPresent();
    }

    public boolean isLeader(UUID player) {
        // Compares against the leader field, not against the roster role of the player.
        return leader.equals(player);
    }

    public boolean isInvited(UUID player) {
        return invited.contains(player);
    }

    public boolean hasColor() {
        return !color.isEmpty();
    }

    public int size() {
        return members.size();
    }

    /** The member ids in roster order. */
    public List<UUID> memberIds() {
        return members.stream().map(ClanMember::uuid).toList();
    }

    /** The members holding exactly {@code role}. */
    public List<ClanMember> withRole(ClanRole role) {
        return members.stream().filter(member -> member.role() == role).toList();
    }

    /** The data value for {@code key}, if it is set. */
    public Optional<String> data(String key) {
        return Optional.ofNullable(data.get(key));
    }

    /** The data value for {@code key} read as a number — {@code def} when it is unset or not one. */
    public long number(String key, long def) {
        String value = data.get(key);
        if (value == null) {
            return def;
        }
        try {
            // Strips surrounding whitespace first, so " 42 " yields 42; "4.2" or a number beyond
            // the long range throws and returns def.
            return Long.parseLong(value.strip());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Whether {@code actor} may perform {@code action} on this clan against {@code target}
     * (pass {@code null} for actions that carry no member argument) under {@code rights}.
     *
     * <p>The answer for an actor who is not a member of this clan is always {@code false}.
     */
    public boolean can(UUID actor, ClanAction action, UUID target, ClanRights rights) {
        // A target who is not a member becomes a null role, which ClanRules denies for kick,
        // promote, demote and transfer.
        return ClanRules.allowed(
                action,
                role(actor).orElse(null),
                target == null ? null : role(target).orElse(null),
                rights);
    }
}
