/*
 * Converts Vault's fractional amounts, given as double or BigDecimal, into TORVAREN's whole long
 * units with one rule for both inputs. Callers can therefore treat -1 as "no valid amount" and
 * Long.MAX_VALUE as the ceiling.
 */
package net.torvaren.core.bridge;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The Vault↔TORVAREN amount conversion, in one platform-free place — TORVAREN stores whole
 * units ({@code long}), Vault speaks {@code double}, which is rounded half up to whole units:
 * a {@code 100.50} request asks TORVAREN for 101 units. Non-finite and negative amounts have no
 * transaction — they read "unset" (-1).
 */
public final class VaultAmounts {

  /** 2⁶³ as a {@code double} — a {@code double} at or above it cannot narrow to a {@code long}. */
  private static final double LONG_BOUND = 9.223372036854776E18D;

  private static final BigDecimal MAX_UNITS = BigDecimal.valueOf(Long.MAX_VALUE);

  private VaultAmounts() {
    throw new AssertionError();
  }

  /**
   * The whole units a Vault {@code double} amount converts to — rounded half up, clamped to the
   * unit range, {@code -1} when unsendable.
   */
  public static long toUnits(final double amount) {
    // NaN needs its own test because NaN < 0 is false, and Math.round(NaN) would quietly give 0.
    if (Double.isNaN(amount) || Double.isInfinite(amount) || amount < 0D) {
      return -1L;
    }
    if (amount >= LONG_BOUND) {
      return Long.MAX_VALUE;
    }
    // Math.round rounds half up: 2.5 gives 3, 2.49 gives 2, and 0.4 gives 0, a zero the caller
    // must still reject.
    return Math.round(amount);
  }

  /**
   * The whole units a {@code BigDecimal} amount converts to — the same rounding and the same
   * "unset" sentinel as {@link #toUnits(double)}, beyond the unit range it clamps.
   */
  public static long toUnits(final BigDecimal amount) {
    if (amount == null || amount.signum() < 0) {
      return -1L;
    }
    if (amount.compareTo(MAX_UNITS) >= 0) {
      return Long.MAX_VALUE;
    }
    // HALF_UP keeps this overload in step with the double path, so 100.50 gives 101. Here null,
    // rather than NaN, is the unsendable input.
    return amount.setScale(0, RoundingMode.HALF_UP).longValue();
  }
}
