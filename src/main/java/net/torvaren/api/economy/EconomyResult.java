/*
 * Wraps the outcome of a balance operation as a success flag, a balance and a reason.
 */
package net.torvaren.api.economy;

/**
 * Outcome of a deposit, withdraw or set call.
 *
 * <p>Success carries the new balance; failure carries a reason and the balance.</p>
 */
public record EconomyResult(
    boolean success,
    long newBalance,
    FailureReason failureReason
) {

  public enum FailureReason {
    NONE,
    INSUFFICIENT_FUNDS,
    PROFILE_NOT_LOADED,
    UNKNOWN_CURRENCY,
    SYSTEM_DISABLED
  }

  public static EconomyResult success(long newBalance) {
    // Success always carries NONE, so these factories never leave failureReason null.
    return new EconomyResult(true, newBalance, FailureReason.NONE);
  }

  public static EconomyResult failure(FailureReason reason, long balance) {
    // On failure the newBalance component holds whatever balance the caller passes.
    return new EconomyResult(false, balance, reason);
  }
}
