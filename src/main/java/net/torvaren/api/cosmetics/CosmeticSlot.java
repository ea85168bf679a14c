/*
 * Validates and normalizes slot ids into a value record, so two slots built from ids that differ
 * only in case or surrounding whitespace are equal. The constructor does all the checking, of and
 * parse build on it, and the classification methods compare against the built-in constants.
 */
package net.torvaren.api.cosmetics;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Where a cosmetic is worn, identified by a short id rather than a fixed enum: six slots are
 * {@linkplain #BUILT_IN built in}, further ones are created by id, like
 * {@code CosmeticSlot.of("glow")}.
 *
 * <ul>
 *   <li>{@link #TRAIL} and {@link #AURA} are continuous</li>
 *   <li>{@link #HAT} is the hat slot</li>
 *   <li>{@link #PROJECTILE_TRAIL}, {@link #KILL_EFFECT} and {@link #WIN_EFFECT} are effects</li>
 * </ul>
 */
public record CosmeticSlot(String id) {

  /** A slot is an id of one to 32 lowercase letters, digits and hyphens, not starting with a hyphen. */
  public static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");

  /** The trail slot. */
  public static final CosmeticSlot TRAIL = new CosmeticSlot("trail");
  /** The aura slot. */
  public static final CosmeticSlot AURA = new CosmeticSlot("aura");
  /** The hat slot. */
  public static final CosmeticSlot HAT = new CosmeticSlot("hat");
  /** The projectile trail slot. */
  public static final CosmeticSlot PROJECTILE_TRAIL = new CosmeticSlot("projectile-trail");
  /** The kill effect slot. */
  public static final CosmeticSlot KILL_EFFECT = new CosmeticSlot("kill-effect");
  /** The win effect slot. */
  public static final CosmeticSlot WIN_EFFECT = new CosmeticSlot("win-effect");

  /** All built-in slots. */
  public static final List<CosmeticSlot> BUILT_IN =
      List.of(TRAIL, AURA, HAT, PROJECTILE_TRAIL, KILL_EFFECT, WIN_EFFECT);

  /**
   * Every route to a slot passes through this constructor, the built-in constants included, so no
   * slot can hold an id outside ID.
   */
  public CosmeticSlot {
    // A null id is turned into an id that fails the pattern, so null also ends in the
    // IllegalArgumentException below; surrounding spaces and case are dropped, so " Glow " becomes
    // "glow".
    id = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
    // The message shows the normalized id. "-glow" fails because the first character must be a
    // letter or digit, and a 33-character id fails the length bound.
    if (!ID.matcher(id).matches())
      throw new IllegalArgumentException("'" + id + "' is no cosmetic slot, use " + ID.pattern());
  }

  /** A slot by id: {@code CosmeticSlot.of("glow")}. */
  public static CosmeticSlot of(String id) {
    // Runs the same checks as the constructor, so a bad id throws here too.
    return new CosmeticSlot(id);
  }

  /** Parses a string into a slot, empty for inputs that are no slot id. */
  public static Optional<CosmeticSlot> parse(String id) {
    if (id == null) return Optional.empty();
    // Unlike of, bad input answers empty instead of throwing. The key is normalized here so the
    // pattern test sees the same text the constructor will check: "Kill-Effect " parses to
    // KILL_EFFECT.
    String key = id.strip().toLowerCase(Locale.ROOT);
    return ID.matcher(key).matches() ? Optional.of(new CosmeticSlot(key)) : Optional.empty();
  }

  /** Whether the slot is one of {@link #BUILT_IN}. */
  public boolean builtIn() {
    // Relies on record equality, so CosmeticSlot.of("HAT") counts as built in.
    return BUILT_IN.contains(this);
  }

  /** Whether the slot is continuous: trail or aura. */
  public boolean continuous() {
    return equals(TRAIL) || equals(AURA);
  }

  /** Whether this is the hat slot. */
  public boolean hat() {
    return equals(HAT);
  }

  /** Whether the slot is an effect: neither continuous nor the hat. */
  public boolean effect() {
    // Any custom slot counts as an effect, since only trail, aura and hat are excluded:
    // CosmeticSlot.of("glow").effect() is true.
    return !continuous() && !hat();
  }
}
