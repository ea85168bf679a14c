/*
 * What a shape needs to lay out one tick of a particle cosmetic: whose it is, the tick count, the
 * anchor's yaw (so shapes such as wings turn with the wearer), whether it is drawn in its moving
 * form, and the particle look.
 */
package net.torvaren.api.cosmetics;

import java.util.UUID;

/**
 * One tick of a particle cosmetic, handed to a {@link CosmeticRenderer}.
 *
 * @param player the wearer or owner
 * @param tick   the tick count
 * @param yaw    the anchor's yaw in degrees
 * @param moving whether the moving form is drawn
 * @param look   the particle look
 */
public record CosmeticFrame(UUID player, long tick, double yaw, boolean moving, CosmeticParticles look) {}
