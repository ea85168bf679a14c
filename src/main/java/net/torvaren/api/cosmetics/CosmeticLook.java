package net.torvaren.api.cosmetics;

/**
 * What a cosmetic looks like, decided by its slot.
 *
 * <p>Effect slots carry {@link CosmeticParticles}, the hat slot carries {@link CosmeticHat}; the
 * pairing is checked where a {@link Cosmetic} is built.</p>
 */
public sealed interface CosmeticLook permits CosmeticParticles, CosmeticHat {
}
