/*
 * Member record that requires uuid and role and replaces a null name with an empty string.
 */
package net.torvaren.api.social;

import java.util.Objects;
import java.util.UUID;

/** Участник группы с её ролью. */
public record PartyMember(UUID uuid, String name, PartyRole role) {

	public PartyMember {
		Objects.requireNonNull(uuid, "uuid");
		Objects.requireNonNull(role, "role");
		name = name == null ? "" : name;
	}
}
