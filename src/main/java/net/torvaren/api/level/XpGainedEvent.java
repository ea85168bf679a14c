/*
 * Event carrying an XP gain: how much was added, why, and the player's progress before and after
 * it. Published only for gains above zero; a level change that follows gets its own
 * LevelChangedEvent.
 */
package net.torvaren.api.level;

import java.util.UUID;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A player gained experience.
 *
 * @param player  who gained it, by UUID
 * @param xpAdded the XP added, above zero
 * @param reason  why, free text
 * @param before  the progress before the gain
 * @param after   the progress after it
 */
public record XpGainedEvent(UUID player, long xpAdded, String reason, LevelProgress before, LevelProgress after)
        implements TorvarenEvent {}
