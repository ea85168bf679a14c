/*
 * Keeps, for each player, the instant at which their next cache refresh is due. `joined` seeds the
 * entry, `due(now)` collects the players whose instant has passed and pushes them forward, and
 * `left` drops them. The map is concurrent, so these calls may come from different threads.
 * Long.MAX_VALUE marks a player whose refresh is disabled.
 */
package net.torvaren.core.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/// Per-player cache revalidation schedule. Clock-free: the host passes the instant. The first
/// refresh lands after the join delay, later ones one interval apart.
public final class StatSyncSchedule {

	private final long intervalMillis;
	private final long joinDelayMillis;
	private final Map<UUID, Long> due = new ConcurrentHashMap<>();

	/// An interval of zero or less disables revalidation.
	public StatSyncSchedule(long intervalMillis, long joinDelayMillis) {
		// Negative values clamp to 0, and an interval of 0 is what disables rescheduling.
		this.intervalMillis = Math.max(0L, intervalMillis);
		this.joinDelayMillis = Math.max(0L, joinDelayMillis);
	}

	public static StatSyncSchedule of(StatsSettings.PlaceholderSync sync) {
		// For example, 5 minutes becomes 300000 ms and a 10-second join delay becomes 10000 ms.
		return new StatSyncSchedule(sync.minutes() * 60_000L, sync.joinDelaySeconds() * 1_000L);
	}

	public long intervalMillis() {
		return intervalMillis;
	}

	/// Schedules the player's first refresh one join delay after they join.
	public void joined(UUID player, long now) {
		// A repeated join overwrites the earlier entry. With a zero join delay the player is due
		// at the first `due(now)` call where now is at or after the join instant.
		due.put(player, now + joinDelayMillis);
	}

	/// Forgets the player.
	public void left(UUID player) {
		due.remove(player);
	}

	/// When the player's next refresh is due, or empty when unknown or disabled.
	public OptionalLong next(UUID player) {
		Long at = due.get(player);
		// The disabled sentinel is reported as empty rather than as a real instant.
		return at == null || at == Long.MAX_VALUE ? OptionalLong.empty() : OptionalLong.of(at);
	}

	/// Advances every player whose refresh is due and returns them: an overdue player reschedules
	/// one interval after `now`, and a disabled schedule never retries.
	public List<UUID> due(long now) {
		List<UUID> ready = new ArrayList<>();
		// Players are collected first and rescheduled afterwards, so the map is not modified while
		// it is being iterated.
		due.forEach((uuid, at) -> {
			if (at <= now) ready.add(uuid);
		});
		for (UUID player : ready) {
			// computeIfPresent skips anyone who left between the two passes. The next instant
			// counts from `now`, not from the old one, so a long stall triggers a single refresh
			// instead of a burst. For example, with interval 60000, due at 1000 and now 5000, the
			// next instant is 65000.
			due.computeIfPresent(player, (uuid, at) -> intervalMillis > 0 ? now + intervalMillis : Long.MAX_VALUE);
		}
		return List.copyOf(ready);
	}

	public int size() {
		return due.size();
	}
}
