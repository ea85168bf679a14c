/*
 * An immutable group snapshot. The canonical constructor copies members and invites into
 * unmodifiable collections and fills in missing settings, and every query scans that member list.
 * Permission checks look up the actor's and target's roles in the members and pass them, with the
 * group's settings, to PartyRules. A player who is not a member maps to a null role.
 */
package net.torvaren.api.social;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Неизменяемый снимок группы; изменения - через {@link PartyService}. */
public record Party(UUID id, UUID leader, List<PartyMember> members, Set<UUID> invited, PartySettings settings) {

	/**
	 * id and leader must be non-null. members and invited must also be non-null, because
	 * List.copyOf and the LinkedHashSet copy throw on null, and List.copyOf also rejects null
	 * elements. The copy keeps invites in insertion order.
	 */
	public Party {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(leader, "leader");
		members = List.copyOf(members);
		invited = Collections.unmodifiableSet(new LinkedHashSet<>(invited));
		settings = settings == null ? PartySettings.DEFAULT : settings;
	}

	public Optional<PartyMember> member(UUID player) {
		for (PartyMember member : members) {
			if (member.uuid().equals(player)) {
				return Optional.of(member);
			}
		}
		return Optional.empty();
	}

	public Optional<PartyRole> role(UUID player) {
		return member(player).map(PartyMember::role);
	}

	public boolean contains(UUID player) {
		return member(player).isPresent();
	}

	public boolean isLeader(UUID player) {
		return leader.equals(player);
	}

	public boolean isInvited(UUID player) {
		return invited.contains(player);
	}

	public int size() {
		return members.size();
	}

	public List<UUID> memberIds() {
		return members.stream().map(PartyMember::uuid).toList();
	}

	public List<PartyMember> withRole(PartyRole role) {
		return members.stream().filter(member -> member.role() == role).toList();
	}

	/** Вправе ли участник выполнить действие (без цели). */
	public boolean can(UUID actor, PartyAction action) {
		return can(actor, action, null);
	}

	public boolean can(UUID actor, PartyAction action, UUID target) {
		// A target that is not a member also yields a null role, so target-directed actions such
		// as KICK are refused.
		return PartyRules.allowed(action, role(actor).orElse(null),
				target == null ? null : role(target).orElse(null), settings);
	}
}
